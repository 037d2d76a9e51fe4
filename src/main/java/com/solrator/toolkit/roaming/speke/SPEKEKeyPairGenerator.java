/*
 * Generates SPEKE key pairs: a random 200-bit private exponent r and the public value s^r mod p.
 * Both are tied to the prime and seed set by initialize(AlgorithmParameterSpec), which must run
 * before generateKeyPair. In FIPS mode or engine state 1, each new pair is checked against a
 * stored test pair by running key agreement both ways. A mismatch or an error puts the engine into
 * its error state.
 */
package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public class SPEKEKeyPairGenerator extends KeyPairGenerator {

    /** The seed to use */
    private BigInteger seed;

    /** The prime p to use */
    private BigInteger prime;

    /** The number of bits in the private key = 200 */
    private final int keyBits = 200;

    /** The maximum size in bytes of the seed = 25 */
    private final int maxSeedBytes = keyBits / 8;

    /** The secure random number generator to use */
    private SecureRandom random;

    /** Key pair to use in prirwise consitency test */
    private KeyPair testPair = null;

    public SPEKEKeyPairGenerator()
    {
       super("SPEKE");
    }

   /**
     * {@inheritDoc}
     * This method should be used to set up the seed and prime p.
     * An InvalidParameterException is thrown if the given parameters are not
     * SPEKE parameters or if the seed is too large.
     */
    public void initialize(AlgorithmParameterSpec params) throws InvalidParameterException
    {
        SPEKEParameterSpec paramSpecs;
        try {
            paramSpecs = (SPEKEParameterSpec)params;
        } catch (ClassCastException ce)
        {
            throw new InvalidParameterException(
                "Unsupported SPEKE key generation parameter specification" +
                "; This SPEKE key generation algorithm implementation only " +
                "supports the following SPEKE key generation parameter " +
                "specifications: ['" +
                ((SPEKEKeyPairGenerator.paramSpecClass == null ? (SPEKEKeyPairGenerator.paramSpecClass = loadClass("com.solrator.toolkit.roaming.speke.SPEKEParameterSpec")) : SPEKEKeyPairGenerator.paramSpecClass).getName()) + "'], " +
                "found: '" + params.getClass().getName() + "'");
        }

        // toByteArray adds a sign byte when the top bit is set, hence the plus one: a 200-bit seed
        // encodes to 26 bytes and passes, while 27 bytes is rejected.
        if ((paramSpecs.getS().toByteArray().length) > maxSeedBytes +1){
            throw new InvalidParameterException("Invalid byte size of parameter S: " + paramSpecs.getS().toByteArray().length);
        }

        // Store parameter for key generation
        this.seed       = paramSpecs.getS();
        this.prime      = paramSpecs.getP();
        // New parameters drop the stored test pair, so the next checked generation starts over.
        this.testPair   = null;
    }

    /** This method sets the SecureRandom to use; the key size is ignored */
    public void initialize(int keysize, SecureRandom random)
    {
        this.random     = random;
        this.testPair   = null;
    }

    public KeyPair generateKeyPair()  throws InvalidParameterException  {
        SecurityEngine.assertCryptoOperationsAllowed();

        // Uses the provider's default SecureRandom only when initialize(int, SecureRandom) set
        // none.
        if (this.random == null) {
            this.random = Entrust.getDefaultSecureRandomInstance();
        }

        // These are set only by initialize(AlgorithmParameterSpec).
        if (prime == null || seed == null ) {
            throw new InvalidParameterException("Null parameters");
        }

        SPEKEParameterSpec speke = new SPEKEParameterSpec(prime, seed);

        BigInteger privateNumber;
        // new BigInteger(200, random) is uniform in [0, 2^200), so draws repeat until the top bit
        // is set, giving r in [2^199, 2^200); about half the draws are kept.
        do {
            privateNumber = new BigInteger(keyBits , random);
        } while (privateNumber.bitLength() != keyBits);

        SPEKEPrivateKey privateKey = new SPEKEPrivateKey(privateNumber, speke);
        // compute the public S^r mod p
        BigInteger publicNumber = seed.modPow(privateNumber, prime);
        SPEKEPublicKey publicKey = new SPEKEPublicKey(publicNumber, speke);
        KeyPair keyPair = new KeyPair(publicKey, privateKey);

        // The first checked call stores its pair as the test pair, does not return it, and
        // recurses to make a second pair that is tested. The stored pair stays until initialize
        // runs again, so each later pair is tested against that same one.
        if (SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1) {
            if (this.testPair == null) {
                this.testPair = keyPair;
                return generateKeyPair();
            } else {
                runConsistencyTest(keyPair);
            }
        }

        return keyPair;
    }

    /**
     * Derives the secret as new private with stored public, then as stored private with new
     * public, using the current prime and seed, and compares the bytes. Failures set the engine
     * error state instead of throwing.
     */
    private void runConsistencyTest(KeyPair keyPair) {
        KeyAgreement ka = null;
        try {
            ka = KeyAgreement.getInstance("SPEKE", "Entrust");
        } catch (GeneralSecurityException e) {
            SecurityEngine.setErrorState("Unable to perform DH pair-wise consistency test - " +
                    "please ensure all required Providers are registered:" + e.toString());
            return;
        }
        byte[] testData1 = null;
        byte[] testData2 = null;
        try {
            AlgorithmParameterSpec paramSpecs = new SPEKEParameterSpec(this.prime, this.seed);
            ka.init(keyPair.getPrivate(), paramSpecs);
            ka.doPhase(this.testPair.getPublic(), true);
            testData1 = ka.generateSecret();
            ka.init(this.testPair.getPrivate(), paramSpecs);
            ka.doPhase(keyPair.getPublic(), true);
            testData2 = ka.generateSecret();
        } catch (GeneralSecurityException gse) {
            SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed: error occurred during key agreement operation: " + gse.toString());
        }
        if (!Arrays.equals(testData1, testData2)) {
            SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed");
        }
    }

    /**
     * Holds the class named in the error message, filled by loadClass on first use.
     */
    static Class paramSpecClass;

    static Class loadClass(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
