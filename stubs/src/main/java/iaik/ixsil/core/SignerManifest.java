// Stand-in for the third-party XML-signature library: a Manifest built by a Signer.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.ManifestException;

import org.w3c.dom.Element;

public interface SignerManifest {

  void setId(String id);

  String getId();

  SignerReference createReference();

  SignerReference addReference(SignerReference reference) throws ManifestException;

  SignerReference removeReference(SignerReference reference);

  SignerReference[] getSignerReferences();

  /** Computes the digests of the Manifest's references (before the Manifest is signed). */
  void computeDigestValues() throws ManifestException;

  Element toElement();
}
