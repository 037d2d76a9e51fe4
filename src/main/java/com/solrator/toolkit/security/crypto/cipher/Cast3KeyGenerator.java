package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 *  This is the implementation of the Cast3KeyGenerator class. 
 */
public final class Cast3KeyGenerator extends KeyGeneratorSpi {

  /**
   *  A random number generator.
   */
  private SecureRandom random;
  
  /**
   *  The bit size of the key that will be generated.
   */
  int keySizeBits = 64;

  /**
   *  Creates a new instance of this class.
   */
  public Cast3KeyGenerator() {
  }

  /**
   * engineInit(SecureRandom)
   *
   * @param random the random number generator.
   */
  @Override
  protected void engineInit(SecureRandom random) {
	SecurityEngine.assertCryptoOperationsAllowed();
    // This overload keeps the current key size, which starts at 64 bits.
    this.random = random;

  }

  /**
   * engineInit(int, SecureRandom)
   *
   * @param keySizeBits the key size.
   * @param random the random number generator.
   *
   * @exception InvalidParameterException if the given
   * keysize is not one of the supported key sizes.
   */
  @Override
  protected void engineInit(int keySizeBits, SecureRandom random)
      throws InvalidParameterException
  {
	SecurityEngine.assertCryptoOperationsAllowed();
    this.random = random;
    // Only 40, 48, 56 and 64 bits are accepted. random is assigned before this check, so even a
    // rejected size replaces it.
    if ((keySizeBits == 64) || (keySizeBits == 40) || (keySizeBits == 48) || (keySizeBits == 56)) {
      //all right
      this.keySizeBits = keySizeBits;
    }
    else {
      throw new InvalidParameterException("Invalid CAST3 key size; supported key sizes - [40, 48, 56, 64] bits, found - " + keySizeBits + " bits");
    }
  }

  /**
   * Called by JCA to initialize the Key Generator
   *
   * @param params the Key generator parameters
   * @param random the random number generator.
   *
   * @exception InvalidAlgorithmParameterException if the given
   * parameters are inappropriate for this key generator.
   */
  @Override
  protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException
  {
	SecurityEngine.assertCryptoOperationsAllowed();
    if(params != null) {
      // Any non-null spec is rejected; null is accepted and only sets random.
      throw new InvalidAlgorithmParameterException("Algorithm parameters are not supported by "
          + "this key generator implementation");
    }
    this.random = random;
  }

  /**
   * engineGenerateKey().
   *
   * @return a new generated key object of the requested length
   * which one could see as random bits.
   */
  @Override
  protected SecretKey engineGenerateKey()
  {
    Fips140AuditLogger.writeFipsAuditLog("Key Generation:  Generating Cast3 Key using Cast3KeyGenerator");
	SecurityEngine.assertCryptoOperationsAllowed();
    // A default SecureRandom is used when none was supplied, and it is kept for later calls.
    if (random == null) {
      random = Entrust.getDefaultSecureRandomInstance();
    }

    // Bits to bytes: 64 gives 8 and 40 gives 5. All accepted sizes are multiples of 8, so nothing
    // is lost.
    byte[] key = new byte[(keySizeBits >>> 3)];

    random.nextBytes(key);

    // The random bytes are wrapped as a key with algorithm name "CAST3".
    return new iaik.security.cipher.SecretKey(key, "CAST3");
  }
}
