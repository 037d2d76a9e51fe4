// Stand-in for the third-party XML-signature library: SignedInfo built by a Signer.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.SignedInfoException;

import java.io.InputStream;

public interface SignerSignedInfo {

  String getId();

  void setId(String id);

  CanonicalizationAlgorithm getCanonicalizationAlgorithm();

  void setCanonicalizationAlgorithm(CanonicalizationAlgorithm algorithm) throws SignedInfoException;

  SignatureAlgorithm getSignatureAlgorithm();

  void setSignatureAlgorithm(SignatureAlgorithm algorithm) throws SignedInfoException;

  SignerReference createReference();

  SignerReference addReference(SignerReference reference) throws SignedInfoException;

  SignerReference removeReference(SignerReference reference);

  SignerReference[] getSignerReferences();

  /** Gives the data of the reference without URI. */
  void setRawData(InputStream rawDataStream);
}
