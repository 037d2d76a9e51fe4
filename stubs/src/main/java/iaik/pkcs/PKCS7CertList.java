// Stand-in for the third-party PKCS library: a PKCS#7 certificate list (a SignedData that only
// carries certificates, as in .p7c files); the JDK's CertificateFactory reads it.
package iaik.pkcs;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class PKCS7CertList {

  private final X509Certificate[] certificates;

  public PKCS7CertList(InputStream is) throws PKCSParsingException {
    try {
      certificates = Util.convertCertificateChain(CertificateFactory.getInstance("X.509")
          .generateCertPath(is, "PKCS7").getCertificates().toArray(new Certificate[0]));
    } catch (Exception e) {
      throw new PKCSParsingException("Not a PKCS#7 certificate list: " + e.getMessage(), e);
    }
  }

  public X509Certificate[] getCertificateList() {
    return certificates;
  }
}
