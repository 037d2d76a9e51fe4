package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Provides a class to generate CAST3 keys. The default key size is 64 bits.
 * <P>
 * This class follows the JCE model so this class should probably not be
 * accessed directly.
 * 
 * @see Cast3Parameters
 */
public class Cast3KeyGenerator extends KeyGeneratorSpi {
  /** The random number set by engineInit(). */
  private SecureRandom random = null;

  /** The size of generated keys, in bits. */
  int keySize = 64;

  /**
   * Sets the random number generator to be used.
   * 
   * @param rand The random number generator to be used.
   */
  protected void engineInit(SecureRandom rand) {
    random = rand;
  }

  /**
   * Sets the random number generator and the key size to be used.
   * 
   * @param keySizeInBits The key size in bits. The only valid values are 40 and
   *          64; other values are ignored.
   * @param rand The random number generator to be used.
   */
  protected void engineInit(int keySizeInBits, SecureRandom rand) {
    random = rand;
    // Any other size is ignored silently, keeping the previous value (64 by default).
    if (keySizeInBits == 40 || keySizeInBits == 64) {
      keySize = keySizeInBits;
    }
  }

  /**
   * Sets the random number generator to be used. This method is equivalent to
   * engineInit(rand), with the algorithm-specific parameters also provided.
   * 
   * @param params The algorithm-specific parameters to be used, MUST be null.
   * @param rand The random number generator to be used.
   * @exception InvalidAlgorithmParameterException Only thrown if parms is not
   *              null.
   */
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom rand) throws InvalidAlgorithmParameterException {
    if (params != null) {
      // This generator takes no parameters, so only null is accepted.
      throw new InvalidAlgorithmParameterException("No algorithm parameters should be provided");
    }
    random = rand;
  }

  /**
   * Generates the key.
   * 
   * @return The key generated, a SecretKey object.
   */
  protected SecretKey engineGenerateKey() {
    SecurityEngine.assertCryptoOperationsAllowed();
    if (random == null) {
      // The default PRNG is fetched lazily and kept for later keys.
      random = Entrust.getDefaultSecureRandomInstance();
    }

    // Bits to bytes: 64 gives 8 bytes, 40 gives 5.
    byte[] keyb = new byte[keySize / 8];

    random.nextBytes(keyb);
    return new iaik.security.cipher.SecretKey(keyb, "Cast3");
  }

}
