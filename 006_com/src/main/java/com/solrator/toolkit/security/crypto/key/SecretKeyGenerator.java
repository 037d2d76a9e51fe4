package com.solrator.toolkit.security.crypto.key;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureUtils;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A convenience base class for "Entrust" JCA/JCE SecretKeyGenerators. Its
 * constructor is package private, so it can only be extended from within this
 * package. It provides common logic to all JCA/JCE SecretKeyGenerators.
 * <P>
 * 
 * @see javax.crypto.KeyGenerator
 * @see java.security.SecureRandom
 */
public abstract class SecretKeyGenerator extends KeyGeneratorSpi
{
   /**
    * Key length in bytes. engineInit(int, SecureRandom) replaces it with keysize / 8.
    */
   private int keyLength; // in bytes

   private SecureRandom userRandom;

   private SecureRandom defaultRandom;

   private String algorithm;

   /**
    * Constructs a KeyGeneratorSPI with a key length (in bytes) and a key
    * algorithm name.
    * <P>
    * 
    */
   SecretKeyGenerator( int keyLength, String algorithm)
   {
      this.keyLength = keyLength; // [bytes]
      this.algorithm = algorithm;
      // Fetched once in the constructor and reused for every key this generator produces.
      defaultRandom = Entrust.getDefaultSecureRandomInstance(); // just once for
                                                                 // the object's
                                                                 // life span
   }

   /**
    * Generates a secret key object.
    * <P>
    * The key bytes come from the source of randomness given to an
    * {@link #engineInit} method, or from the default one if none was given.
    * 
    * @return The newly generated key.
    */
   protected final SecretKey engineGenerateKey()
   {
      SecurityEngine.assertCryptoOperationsAllowed();
   	
      // A non-null userRandom takes precedence; passing null to engineInit falls back to the
      // default source.
      byte[] key = new byte[keyLength];
      if (userRandom != null)
         userRandom.nextBytes(key);
      else
         defaultRandom.nextBytes(key);
      try
      {
         // SecretKeySpec copies the bytes, so wiping the local array afterwards leaves the
         // returned key intact.
         return new SecretKeySpec(key, 0, keyLength, algorithm);
      } finally
      {
         SecureUtils.wipe(key);
         key = null;
      }
   }

   /**
    * Initializes the key generator.
    * <P>
    * The AlgorithmParameterSpec is ignored.
    * 
    * @param spec
    *           The generator specific parameter specification (ignored).
    * @param random
    *           The source of randomness for this generator.
    */
   protected final void engineInit( java.security.spec.AlgorithmParameterSpec spec, SecureRandom random)
   {
      // The spec is ignored and the key length is unchanged; only the randomness source is
      // recorded.
      userRandom = random;
   }

   /**
    * Initializes the key generator for a certain key size, using the given
    * source of randomness.
    * <P>
    * 
    * @param keysize
    *           the key size, in bits
    * @param random
    *           The source of randomness for this generator.
    * @exception IllegalArgumentException
    *               thrown when the key size is not positive or not a multiple
    *               of 8.
    */
   protected final void engineInit( int keysize, SecureRandom random)
   {
      // Checked before any field changes, so an invalid size leaves the previous length and
      // randomness in place.
      checkKeySize(keysize);
      // Bits to bytes, for example 128 becomes 16.
      keyLength = (keysize >>> 3);
      userRandom = random;
   }

   protected final void engineInit( SecureRandom random)
   {
      userRandom = random;
   }

   /**
    * Rejects zero, negative sizes, and sizes such as 100 that are not whole bytes.
    */
   void checkKeySize( int keySize)
   {
      if (keySize < 1)
         throw new IllegalArgumentException("The key size (in bits) must be greater than 0");
      if ((keySize % 8) != 0)
         throw new IllegalArgumentException(
               "The key size (in bits) must be a multiple of 8; this is a byte oriented key generator");
   }
}
