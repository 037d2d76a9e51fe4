// Stand-in for the third-party CMS library: a key identifier that names a certificate.
package iaik.cms;

import iaik.x509.X509Certificate;

public interface CertificateIdentifier extends KeyIdentifier {
  boolean identifiesCert(X509Certificate cert);
}
