// Stand-in for the third-party XML-signature library: a Signature element read for verification.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.VerifierKeyManager;

public interface VerifierSignature {

  String getId();

  VerifierSignedInfo getVerifierSignedInfo();

  /** Sets the key manager that gives the verifier key (instead of the one built from KeyInfo). */
  void setKeyManager(VerifierKeyManager keyManager);

  /** The key manager, built from the KeyInfo element when none was set; null without KeyInfo. */
  VerifierKeyManager getKeyManager() throws SignatureException;

  /** The Object elements, or null. */
  Object[] getObjects();

  /** Checks every reference digest, then the signature value; throws when one does not match. */
  void verify() throws SignatureException;
}
