/*
 * Generates random CAST3 secret keys. The init methods record a PRNG and, when the size is 40 or
 * 64, the key length in bits; engineGenerateKey then fills len/8 random bytes and wraps them as a
 * Cast3 key.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Key Generator for the CAST3 cipher.
 * <p>
 * Supports key lengths of 40 and 64 bits; the default is 64 bits. Other requested key sizes are ignored.
 *
 * @see javax.crypto.KeyGenerator
 * @see SecretKey
 */
public class Cast3KeyGenerator extends KeyGeneratorSpi {

   /**
    * Stays null until an init call supplies a PRNG; engineGenerateKey then falls back to the
    * default instance and keeps it for later keys.
    */
   private SecureRandom random = null;

   int len = 64;

   @Override
   protected void engineInit(SecureRandom random) {
      this.random = random;
   }

   @Override
   protected void engineInit(int keysize, SecureRandom random) {
      this.random = random;
      // Any other size leaves len at its previous value rather than failing, so asking for 128
      // after 40 still yields 5-byte keys.
      if (keysize == 40 || keysize == 64) {
         len = keysize;
      }
   }

   @Override
   protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
         throws InvalidAlgorithmParameterException {
      if (params != null) {
         throw new InvalidAlgorithmParameterException("No algorithm parameters should be provided");
      }
      this.random = random;
   }

   @Override
   protected SecretKey engineGenerateKey() {
      SecurityEngine.assertCryptoOperationsAllowed();
      if (random == null) {
         random = Entrust.getDefaultSecureRandomInstance();
      }
      // 64 bits gives an 8-byte key and 40 bits gives 5 bytes.
      byte[] key = new byte[len / 8];
      random.nextBytes(key);
      return new iaik.security.cipher.SecretKey(key, "Cast3");
   }
}
