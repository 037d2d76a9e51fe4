// Stand-in for the third-party XML-signature library: base of the SignatureMethod algorithms.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;

public abstract class SignatureAlgorithm extends Algorithm {

  /** The octets to sign or to verify. */
  protected InputStream input_;

  /** The signer key. */
  protected PrivateKey privateKey_;

  public void setInput(InputStream input) {
    Utils.checkArgForNull(input, "input");
    input_ = input;
  }

  public void setSignerKey(PrivateKey signerKey) throws AlgorithmException {
    Utils.checkArgForNull(signerKey, "signerKey");
    privateKey_ = signerKey;
  }

  public abstract void setVerifierKey(Key verifierKey) throws AlgorithmException;

  /** True while no verifier key has been set. */
  public abstract boolean verifierKeyUnknown();

  /** The signature value over the input. */
  public abstract InputStream sign() throws AlgorithmException;

  /** Whether the signature value fits the input. */
  public abstract boolean verify(InputStream signature) throws AlgorithmException;
}
