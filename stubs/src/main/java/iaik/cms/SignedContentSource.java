// Stand-in for the third-party CMS library: a signed content whose signer infos are checked against
// the digests it computes over the content, and validated with the toolkit's certificate verifier.
package iaik.cms;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.RevocationWarningException;
import com.solrator.toolkit.exceptions.TimeStampException;
import com.solrator.toolkit.x509.CertVerifier;

import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

public interface SignedContentSource {
  /** The digest of the content computed with the algorithm. */
  byte[] getMessageDigest(AlgorithmID digestAlgorithm) throws NoSuchAlgorithmException;

  /** Verifies signature index, validates its signer's certificate and returns it. */
  X509Certificate verifyAndValidate(int signerInfoIndex, CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException;

  /** Verifies the signature of the certificate's owner, validates the certificate and returns its signer info. */
  SignerInfo verifyAndValidate(X509Certificate signerCert, CertVerifier certVerifier)
      throws SignatureException, CertificationException, TimeStampException, RevocationWarningException;
}
