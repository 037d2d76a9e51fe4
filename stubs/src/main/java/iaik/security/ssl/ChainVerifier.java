// Stand-in for the third-party SSL library: decides whether a peer's certificate chain is
// trusted. By default a chain is trusted when the JDK's PKIX validation (without revocation)
// leads it to one of the trusted certificates added here; subclasses replace verifyChain.
package iaik.security.ssl;

import java.security.Principal;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class ChainVerifier {

  private final Vector<X509Certificate> trusted = new Vector<X509Certificate>();
  private boolean checkServerName;

  public ChainVerifier() {
  }

  public synchronized void addTrustedCertificate(X509Certificate cert) {
    if (cert != null && !trusted.contains(cert)) {
      trusted.add(cert);
    }
  }

  public synchronized void removeTrustedCertificate(X509Certificate cert) {
    trusted.remove(cert);
  }

  public synchronized void clearTrustedCertificates() {
    trusted.clear();
  }

  /** The number of trusted certificates. */
  public synchronized int size() {
    return trusted.size();
  }

  /** The subjects of the trusted certificates. */
  public synchronized Enumeration getTrustedPrincipals() {
    Vector<Principal> principals = new Vector<Principal>();
    for (X509Certificate c : trusted) {
      principals.add(c.getSubjectX500Principal());
    }
    return principals.elements();
  }

  /**
   * Whether a server's certificate must name the host connected to (as the JDK's HTTPS endpoint
   * identification checks it), besides its chain being verified.
   */
  public void setCheckServerName(boolean checkServerName) {
    this.checkServerName = checkServerName;
  }

  public boolean getCheckServerName() {
    return checkServerName;
  }

  /**
   * Whether the chain (peer certificate first) is trusted; any failure gives false.
   */
  public boolean verifyChain(X509Certificate[] chain, SSLTransport transport) {
    try {
      Set<TrustAnchor> anchors = new HashSet<TrustAnchor>();
      synchronized (this) {
        for (X509Certificate c : trusted) {
          anchors.add(new TrustAnchor(c, null));
        }
      }
      if (chain == null || chain.length == 0 || anchors.isEmpty()) {
        return false;
      }
      // the path ends below the first trusted certificate the peer sent
      int length = chain.length;
      for (int i = 0; i < chain.length && length == chain.length; i++) {
        for (TrustAnchor anchor : anchors) {
          if (anchor.getTrustedCert().equals(chain[i])) {
            length = i;
          }
        }
      }
      if (length == 0) {
        return true;
      }
      PKIXParameters params = new PKIXParameters(anchors);
      params.setRevocationEnabled(false);
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      CertPathValidator.getInstance("PKIX").validate(
          factory.generateCertPath(Arrays.asList(chain).subList(0, length)), params);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
