// Stand-in for the third-party XML-signature library: SignedInfo read for verification.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;

import java.io.InputStream;

public interface VerifierSignedInfo {

  String getId();

  CanonicalizationAlgorithm getCanonicalizationAlgorithm();

  SignatureAlgorithm getSignatureAlgorithm();

  /** The references, or null. */
  VerifierReference[] getVerifierReferences();

  /** Gives the data of the reference without URI (detached data known to the application). */
  void setRawData(InputStream rawDataStream);
}
