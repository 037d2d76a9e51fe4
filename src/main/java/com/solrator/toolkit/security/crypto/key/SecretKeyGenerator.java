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
 * This is a base-class for supported: <br> <code>SecretKey</code>
 * generators for the purpose of generating keys for Message Authentication Code
 * (MAC) computations <br> <code>SecretKey</code> generators for the
 * purpose of generating uniform random bytes to generate keys for Symmetric
 * Cipher algorithms <br>
 */
public abstract class SecretKeyGenerator extends KeyGeneratorSpi {

    /**
     * number of bytes for secret key that this generator generates
     **/
    private int keySizeBytes;

    /**
     * Taken from the Entrust provider at construction and used whenever no caller SecureRandom is
     * set.
     */
    private SecureRandom defaultRandom;

    /**
     * Set by every engineInit variant; null falls back to defaultRandom. It stays in effect for
     * all later keys.
     */
    private SecureRandom userRandom;

    /**
     * Name of algorithm e.g. MD5 HMac Keys should have "HmacMD5" here Rijndael
     * keys should have "Rijndael" here
     **/
    private String algorithmName;

    /**
     * Constructs a new <code>SecretKeyGenerator</code> set to generate a key
     * of 'length' bytes
     * 
     * @param length number of bytes for secret key that this generator
     * generates
     * 
     * @param algorithmName Algorithm name e.g. MD5 HMac Keys should have
     * "HmacMD5" here Rijndael keys should have "Rijndael" here
     **/
    SecretKeyGenerator(int length, String algorithmName) {
        this.keySizeBytes = length;
        this.algorithmName = algorithmName;
        this.defaultRandom = Entrust.getDefaultSecureRandomInstance();
    }

    /**
     * Generates a secret key as a byte array and converts it to a key object of
     * the appropriate type.
     * 
     * @return the generated secret key of the appropriate type.
     * 
     **/
    @Override
    protected final SecretKey engineGenerateKey() {
        SecurityEngine.assertCryptoOperationsAllowed();

        byte[] secretKeyBytes = new byte[keySizeBytes];
        // The caller's source wins whenever one was given to engineInit.
        if (userRandom != null)
            userRandom.nextBytes(secretKeyBytes);
        else
            defaultRandom.nextBytes(secretKeyBytes);
        try {
            // SecretKeySpec keeps its own copy of the bytes, so wiping the local array below
            // leaves the returned key intact.
            return new SecretKeySpec(secretKeyBytes, 0, keySizeBytes, algorithmName);
        }
        finally {
            SecureUtils.wipe(secretKeyBytes);
            secretKeyBytes = null;
        }
    }

    /**
     * This implementation does not have any <code>AlgorithmParameterSpec</code> 
     * s and so any specified <code>AlgorithmParameterSpec</code> 
     * is ignored.
     * 
     * @param params the parameters (not used).
     * @param random the random bytes source.
     * 
     **/
    @Override
    protected final void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
        // params is ignored and the key size is left unchanged.
        this.userRandom = random;
    }

    /**
     * Initializes the key generator for a certain key size, using custom source
     * of randomness.
     * 
     * @param keysize the size of the key in bits; MUST be a multiple of 8 as
     * this is a <code>byte</code> oriented key generator; MUST be greater
     * than 0
     * 
     * @param random the source of randomness for this generator.
     * 
     **/
    @Override
    protected final void engineInit(int keysize, SecureRandom random) {
        // Validated before any field changes, so a rejected size leaves the generator as it was.
        checkKeySize(keysize);
        // Bits to bytes: 128 becomes 16. This replaces the constructor length for every later key
        // from this instance.
        keySizeBytes = keysize >>> 3;
        this.userRandom = random;
    }

    /**
     * Initializes this key generator, using the default <code>keysize</code> 
     * (whatever was passed into this classes constructor).
     * 
     * @param random the source of randomness for this generator.
     * 
     **/
    @Override
    protected final void engineInit(SecureRandom random) {
        // The key size stays whatever the constructor or an earlier engineInit(int, ...) set.
        this.userRandom = random;
    }

    void checkKeySize(int keysize) {
        if (keysize < 1)
            throw new IllegalArgumentException("The key size (in bits) must be greater than 0");
        if (keysize % 8 != 0)
            throw new IllegalArgumentException("The key size (in bits) must be a multiple of 8; "
                    + "this is a byte oriented key generator");
    }

}
