// Stand-in for the third-party crypto library: password, salt, iteration count and derived key
// length for a password-based key derivation, as one parameter spec. The password is given as
// the bytes the derivation uses (e.g. UTF-8 for PBKDF2, BMPString for PKCS#12).
package iaik.security.spec;

import java.security.spec.AlgorithmParameterSpec;

public class PBEKeyAndParameterSpec implements AlgorithmParameterSpec {

  protected byte[] password;

  protected byte[] salt;

  protected int iterationCount;

  /** In bytes; -1 when not set. */
  protected int derivedKeyLength = -1;

  protected PBEKeyAndParameterSpec() {
  }

  public PBEKeyAndParameterSpec(byte[] password, byte[] salt, int iterationCount, int derivedKeyLength) {
    this.password = password.clone();
    this.salt = salt.clone();
    this.iterationCount = iterationCount;
    this.derivedKeyLength = derivedKeyLength;
  }

  public byte[] getPassword() {
    return password == null ? null : password.clone();
  }

  public byte[] getSalt() {
    return salt == null ? null : salt.clone();
  }

  public int getIterationCount() {
    return iterationCount;
  }

  public int getDerivedKeyLength() {
    return derivedKeyLength;
  }
}
