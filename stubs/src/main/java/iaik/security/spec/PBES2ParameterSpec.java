// Stand-in for the third-party crypto library: PBES2 parameters: PBKDF2 salt, iteration count and
// PRF, the encryption scheme and its IV.
package iaik.security.spec;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

public class PBES2ParameterSpec implements AlgorithmParameterSpec {

  private final byte[] salt;

  private final int iterationCount;

  private final AlgorithmID prf;

  private final AlgorithmID enc;

  private final byte[] iv;

  public PBES2ParameterSpec(byte[] salt, int iterationCount, AlgorithmID prf, AlgorithmID enc, byte[] iv) {
    this.salt = salt.clone();
    this.iterationCount = iterationCount;
    this.prf = prf;
    this.enc = enc;
    this.iv = iv.clone();
  }

  public byte[] getSalt() {
    return salt.clone();
  }

  public int getIterationCount() {
    return iterationCount;
  }

  /** Always PBKDF2. */
  public AlgorithmID getKDF() {
    return AlgorithmID.pbkdf2;
  }

  public AlgorithmID getPRF() {
    return prf;
  }

  public AlgorithmID getEnc() {
    return enc;
  }

  public byte[] getIV() {
    return iv.clone();
  }
}
