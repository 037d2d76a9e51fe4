// Stand-in for the third-party XML-signature library: decides which X.509 certificates from a
// KeyInfo are trusted, and looks certificates up by the KeyInfo's other hints.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.exceptions.X509TrustManagerException;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

public interface X509TrustManagerInterface {

  /** Certificates carried by the KeyInfo, which may help to build chains. */
  void putCertificates(X509Certificate[] certificates);

  /** A CRL carried by the KeyInfo. */
  void putCRL(X509CRL crl);

  boolean isTrusted(X509Certificate certificate) throws X509TrustManagerException;

  /** The certificate with the subject key identifier, or null. */
  X509Certificate getCertificate(byte[] subjectKeyIdentifier) throws X509TrustManagerException;

  /** The certificate with the issuer and serial number, or null. */
  X509Certificate getCertificate(Principal issuer, BigInteger serialNumber) throws X509TrustManagerException;

  /** The certificates with the subject, or null. */
  X509Certificate[] getCertificates(Principal subject) throws X509TrustManagerException;
}
