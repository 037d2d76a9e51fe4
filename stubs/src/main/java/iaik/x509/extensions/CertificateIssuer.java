// Stand-in for the third-party X.509 library: CertificateIssuer CRL entry extension (RFC 5280 5.3.3).
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralNames;

public class CertificateIssuer extends GeneralNamesExtension {

  public static final ObjectID oid = new ObjectID("2.5.29.29", "CertificateIssuer");

  public CertificateIssuer() {
    super(null);
  }

  public CertificateIssuer(GeneralNames generalNames) {
    super(generalNames);
  }

  public ObjectID getObjectID() {
    return oid;
  }
}
