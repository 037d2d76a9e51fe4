// Stand-in for the third-party crypto library: base of the symmetric key generators, random key
// bytes of the configured length from the given (or a default) SecureRandom.
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;

public abstract class SymmetricKeyGenerator extends KeyGeneratorSpi {

  private final String algorithm;

  private int keyBits;

  private SecureRandom random;

  protected SymmetricKeyGenerator(String algorithm, int defaultKeyBits) {
    this.algorithm = algorithm;
    this.keyBits = defaultKeyBits;
  }

  protected void engineInit(SecureRandom random) {
    this.random = random;
  }

  /**
   * Any positive multiple of 8 passes: 72 gives a 9-byte Rijndael key, though Rijndael takes only
   * 128, 192 or 256-bit keys.
   */
  protected void engineInit(int keysize, SecureRandom random) {
    if (keysize <= 0 || keysize % 8 != 0) {
      throw new java.security.InvalidParameterException("Invalid key size: " + keysize);
    }
    this.keyBits = keysize;
    this.random = random;
  }

  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("No parameters are used by this key generator");
  }

  protected javax.crypto.SecretKey engineGenerateKey() {
    if (random == null) {
      random = new SecureRandom();
    }
    byte[] key = new byte[keyBits / 8];
    random.nextBytes(key);
    return new SecretKey(key, algorithm);
  }
}
