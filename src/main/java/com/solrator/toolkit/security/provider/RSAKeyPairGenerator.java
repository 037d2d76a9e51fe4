package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.exceptions.ExceptionWithInnerException;
import com.solrator.toolkit.exceptions.KeyGenerationException;
import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.logging.Level;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * This class implements an RSA key pair generator. Each prime factor of the modulus is built from two auxiliary
 * primes, and every generated key pair is checked for consistency before it is returned.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * Odd primes only: every candidate tested against this table is odd, so 2 is never needed.
     * Both the sieve and the private prime search use it for trial division.
     */
    private static final int[] smallPrimes = {3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
            73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151, 157, 163, 167, 173, 179, 181,
            191, 193, 197, 199, 211, 223, 227, 229, 233, 239, 241, 251, 257, 263, 269, 271, 277, 281, 283, 293, 307,
            311, 313, 317, 331, 337, 347, 349, 353, 359, 367, 373, 379, 383, 389, 397, 401, 409, 419, 421, 431, 433,
            439, 443, 449, 457, 461, 463, 467, 479, 487, 491, 499};

    private static final int defaultKeySize = 1024;

    /**
     * Used whenever no exponent is given, and always for the auxiliary prime searches in
     * generatePrimeCandidate.
     */
    private static final BigInteger publicExponent = BigInteger.valueOf(65537);
    private static final int minKeySize = 512;
    /**
     * The check happens before the increment, so the sixth inconsistent pair throws.
     */
    private static final int maxBadPairs = 5;

    /**
     * Fixed plaintext for the round trip in isInconsistentKeyPair. It must stay short enough to
     * fit in one PKCS#1 block of the smallest key.
     */
    private static final byte[] testData = {(byte)0x23, (byte)0x89, (byte)0x42, (byte)0x98, (byte)0x34, (byte)0x95,
            (byte)0x94, (byte)0x35, (byte)0xAD, (byte)0xDD};

    /**
     * Plaintext for the FIPS pairwise encrypt and sign tests.
     */
    private static final byte[] testBlock = {(byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05,
            (byte)0x06, (byte)0x07};

    private int keySize;
    private BigInteger exponent;
    /**
     * Set only once configure has obtained the cipher. If it is still false, generation falls back
     * to initialize(defaultKeySize).
     */
    private boolean initialized = false;
    private Cipher cipher;
    private SecureRandom random;
    private SecureRandom defaultRandom;

    /**
     * Creates an RSA key pair generator.
     */
    public RSAKeyPairGenerator() {
        super("RSA");
    }

    /**
     * Initializes the key pair generator with the specified random source and the specified algorithm-specific
     * parameters that must be null (algorithm parameters are not supported).
     * <P>
     * Default values are: public exponent 65537, key size 1024.
     *
     * @param params
     *            - the parameter object, must be null (algorithm parameters are not supported).
     * @param random
     *            - the random bit source.
     * @throws InvalidAlgorithmParameterException
     *             if anything else than null is specified as algorithm parameter object.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // The engine check comes before parameter validation, so a disallowed engine is reported
        // even for bad parameters.
        SecurityEngine.assertCryptoOperationsAllowed();

        if (params != null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not supported (must be null)");
        }
        configure(RSAKeyPairGenerator.defaultKeySize, RSAKeyPairGenerator.publicExponent, random);
    }

    /**
     * Initializes the key pair generator with the specified algorithm-specific parameters. The default random source
     * is used.
     * <P>
     * Default values are: public exponent 65537, key size 1024.
     *
     * @param params
     *            the parameter object, must be null (algorithm parameters are not supported).
     * @throws InvalidAlgorithmParameterException
     *             if anything else than null is specified as algorithm parameter object.
     */
    @Override
    public void initialize(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (params != null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not supported (must be null)");
        }
        // A null random makes getRandom fall back to the provider default on first use.
        configure(RSAKeyPairGenerator.defaultKeySize, RSAKeyPairGenerator.publicExponent, null);
    }

    /**
     * Initializes the key pair generator with the specified modulus size and the default public exponent.
     *
     * @param keySize
     *            the modulus size in bits.
     */
    @Override
    public void initialize(int keySize) {
        SecurityEngine.assertCryptoOperationsAllowed();
        // A null exponent becomes 65537 in configure. The key size is not validated here; it is
        // clamped during generation.
        configure(keySize, null, null);
    }

    /**
     * Initializes the key pair generator with the specified modulus size and the random source
     *
     * @param keySize
     *            the modulus size in bits.
     * @param random
     *            the random bit source.
     */
    @Override
    public void initialize(int keySize, SecureRandom random) {
        SecurityEngine.assertCryptoOperationsAllowed();
        configure(keySize, null, random);
    }

    /**
     * Initializes the key pair generator with all the specified parameters.
     *
     * @param keySize
     *            the modulus length in bits
     * @param exponent
     *            the public exponent, must be an odd number
     * @param random
     *            The random bit source
     * @exception InvalidParameterException
     *                If an even public exponent is given.
     */
    public void initialize(int keySize, BigInteger exponent, SecureRandom random) throws InvalidParameterException {
        SecurityEngine.assertCryptoOperationsAllowed();
        configure(keySize, exponent, random);
    }

    /**
     * Generates a key pair. This will do the actual key generation.
     *
     * @return The generated key pair.
     */
    @Override
    public KeyPair generateKeyPair() {
        // The audit entry is written before the engine check, so refused attempts are logged too.
        Fips140AuditLogger.writeFipsAuditLog("Generating RSA KeyPair");
        SecurityEngine.assertCryptoOperationsAllowed();
        return createKeyPair();
    }

    void configure(int keySize, BigInteger exponent, SecureRandom random) {

        if (exponent == null) {
            exponent = RSAKeyPairGenerator.publicExponent;
        }
        else if (!exponent.testBit(0)) {
            // An even e cannot be coprime with (p-1)(q-1), which is always even, so no private
            // exponent would exist.
            throw new InvalidParameterException("Sorry, even public exponents are not supported.");
        }

        this.random = random;
        this.keySize = keySize;
        this.exponent = exponent;

        try {
            // Obtained at configure time so a missing provider fails at initialize, not
            // mid-generation. isInconsistentKeyPair uses it.
            cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
        }
        catch (GeneralSecurityException ex) {
            throw new SecurityException("Please ensure that the Entrust cryptographic service provider is intalled; " +
                    "the Entrust provider is required by this key generation algorithm", ex);
        }
        initialized = true;
    }

    private KeyPair createKeyPair() {
        return generateRsaKeyPair(null, null);
    }

    /**
     * Generates a new RSA key pair using the specified input factors
     *
     * @param p
     *            first prime factor, or null to generate both factors
     * @param q
     *            second prime factor, or null to generate both factors
     * @return the generated key pair
     */
    KeyPair generateRsaKeyPair(BigInteger p, BigInteger q) {

        if (!initialized) {
            initialize(RSAKeyPairGenerator.defaultKeySize);
        }

        // Sizes below 512 are raised silently rather than rejected.
        if (keySize < RSAKeyPairGenerator.minKeySize) {
            keySize = RSAKeyPairGenerator.minKeySize;
        }

        // Both primes get keySize/2 bits, so odd sizes round up. For example, 1025 becomes 1026,
        // giving two 513-bit halves.
        if (keySize % 2 == 1) {
            keySize += 1;
        }

        RSAPublicKey publicKey = null;
        RSAPrivateKey privateKey = null;
        int badPairs = 0;
        boolean malformedKeyPair = true;

        while (malformedKeyPair) {

            // Primes are generated only when neither is supplied. After any rejection both are set
            // to null, so later passes always generate.
            if ((p == null) && (q == null)) {

                // generate both primes on separate threads
                KeyGenerationTask firstPrime = new KeyGenerationTask(this);
                Thread firstThread = new Thread(firstPrime);
                // Daemon threads, so an abandoned generation cannot keep the JVM alive.
                firstThread.setDaemon(true);
                firstThread.start();
                KeyGenerationTask secondPrime = new KeyGenerationTask(this);
                Thread secondThread = new Thread(secondPrime);
                secondThread.setDaemon(true);
                secondThread.start();

                try {
                    firstThread.join();
                    secondThread.join();
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // run serially
                    firstPrime = new KeyGenerationTask(this);
                    firstPrime.run();
                    // After an interrupt, fresh tasks are run on this thread, so the abandoned
                    // threads cannot touch the results used here.
                    secondPrime = new KeyGenerationTask(this);
                    secondPrime.run();
                }

                /*
                 * Regenerate the second prime while it, or its Xp, lies within 2^(keySize / 2 - 100) of the first.
                 */
                int extraStrength = 100;
                // For example, keySize 2048 gives keyStrength 924 and compareValue 2^924. Primes
                // or start values that close together are rejected.
                int keyStrength = keySize / 2 - extraStrength;
                BigInteger compareValue = BigInteger.valueOf(2).shiftLeft(keyStrength - 1);

                BigInteger p1 = firstPrime.getResult().getXp();
                p = firstPrime.getResult().getPrime();

                PrimeResult secondResult = secondPrime.getResult();

                q = secondResult.getPrime();

                int trial = 0;
                int maxTrial = 10;

                // At most 10 replacements; after that, the last q is kept even if still too close.
                while (trial < maxTrial && (p1.subtract(secondResult.getXp()).abs().compareTo(compareValue) <= 0
                        || p.subtract(q).abs().compareTo(compareValue) <= 0)) {
                    secondResult = generatePrimeCandidate();
                    q = secondResult.getPrime();
                    trial++;
                }
            }

            // Keeps p >= q so the CRT coefficient is q^-1 mod p.
            if (p.compareTo(q) < 0) {
                BigInteger temp = p;
                p = q;
                q = temp;
            }

            BigInteger p1 = p.subtract(BigInteger.ONE);
            BigInteger q1 = q.subtract(BigInteger.ONE);
            BigInteger y = p1.multiply(q1);

            // If e shares a factor with (p-1)(q-1), it has no inverse; both primes are discarded
            // and regenerated, including caller-supplied ones.
            if (!exponent.gcd(y).equals(BigInteger.ONE)) {
                p = null;
                q = null;
            }
            else {
                BigInteger n = p.multiply(q);

                // d is e^-1 mod lcm(p-1, q-1), where lcm = y / gcd. For example, p=11 and q=7 give
                // lcm 30; 65537 mod 30 = 17, and 17*23 = 391 ≡ 1, so d = 23.
                BigInteger dTemp = exponent.modInverse(y.divide(p1.gcd(q1)));
                BigInteger dp = dTemp.mod(p1);
                BigInteger dq = dTemp.mod(q1);
                BigInteger qInv = q.modInverse(p);

                publicKey = new RSAPublicKey(n, exponent);
                privateKey = new RSAPrivateKey(n, exponent, dTemp, p, q, dp, dq, qInv);

                // Round-trip check through the PKCS#1 cipher. A failing pair is discarded and
                // counted in badPairs.
                malformedKeyPair = isInconsistentKeyPair(publicKey, privateKey, badPairs);

                if (malformedKeyPair) {
                    p = null;
                    q = null;
                    // Do not allow more than 5 bad pairs to stop infinite loop
                    if (badPairs >= RSAKeyPairGenerator.maxBadPairs) {
                        throw new SecurityException("Problem generating RSA Keys:  Too many bad key pairs");
                    }
                    badPairs++;
                }
            }
        }

        // Pairwise tests run in FIPS mode or when the engine state equals this value.
        final int FIPS_OPER_PAIRWISE_CONSISTANCY_MACRO = 1;
        if (SecurityEngine.isInFIPSMode() ||
                SecurityEngine.getState() == FIPS_OPER_PAIRWISE_CONSISTANCY_MACRO) {

            try {
                Cipher c;
                try {
                    c = Cipher.getInstance("RSA", "Entrust");
                } catch (NoSuchAlgorithmException e) {
                    throw new EntrustProviderTamperedException("Cipher", e);
                } catch (NoSuchPaddingException e) {
                    throw new EntrustProviderTamperedException("Cipher", e);
                } catch (NoSuchProviderException e) {
                    throw new EntrustProviderMissingException();
                }

                c.init(Cipher.ENCRYPT_MODE, publicKey);
                byte[] ctxt = c.doFinal(testBlock);
                // Ciphertext equal to the plaintext means the public operation did not transform
                // the block.
                if (CryptoUtils.isEqual(testBlock, ctxt)) {
                    throw new SecurityException("Calculated ciphertext is identical to original plaintext");
                }

                c.init(Cipher.DECRYPT_MODE, privateKey);
                byte[] ptxt = c.doFinal(ctxt);

                if (!CryptoUtils.isEqual(testBlock, ptxt)) {
                    throw new SecurityException("Calculated plaintext is different from original plaintext");
                }
            }
            catch (Exception ex) {
                Fips140AuditLogger.writeFipsAuditLog("Key Generation: RSA key transport encrypt/decrypt pairwise " +
                        "consistency test failed", Level.SEVERE);
                SecurityEngine.setErrorState("RSA key transport encrypt/decrypt pairwise consistency test " +
                        "failed: " + ExceptionWithInnerException.getMessageChain(ex));
            }

            try {
                Signature sig;
                try {
                    sig = Signature.getInstance("SHA1withRSA", "Entrust");
                } catch (NoSuchAlgorithmException e) {
                    throw new EntrustProviderTamperedException("Signature", e);
                } catch (NoSuchProviderException e) {
                    throw new EntrustProviderMissingException();
                }

                sig.initSign(privateKey);
                sig.update(testBlock);
                byte[] sigBytes = sig.sign();

                sig.initVerify(publicKey);
                sig.update(testBlock);
                // Verification uses the public key over the same block signed with the private
                // key.
                if (!sig.verify(sigBytes)) {
                    Fips140AuditLogger.writeFipsAuditLog("Key Generation:  RSA Digital signature verification failed", Level.SEVERE);
                    throw new SecurityException("Digital signature verification failed");
                }
            }
            catch (Exception ex) {
                SecurityEngine.setErrorState("RSA-SHA1 digital signature sign/verify pairwise consistency test " +
                        "failed: " + ExceptionWithInnerException.getMessageChain(ex));
                Fips140AuditLogger.writeFipsAuditLog("Key Generation:  RSA-SHA1 digital signature sign/verify pairwise " +
                        "consistency test failed", Level.WARNING);
            }
        }

        return new KeyPair(publicKey, privateKey);
    }

    /**
     * Returns true on a round-trip mismatch or a cipher error. It throws only when the error
     * coincides with strong crypto being unavailable and the bad-pair limit is reached.
     */
    private boolean isInconsistentKeyPair(RSAPublicKey publicKey, RSAPrivateKey privateKey, int badPairs) {
        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = cipher.doFinal(RSAKeyPairGenerator.testData);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] testRetrieve = cipher.doFinal(encryptedData);
            if (!Arrays.equals(RSAKeyPairGenerator.testData, testRetrieve)) {
                return true;
            }
        }
        catch (java.security.GeneralSecurityException ex) {
            // RSA not operational - verify that it is not because of strong crypto provider
            //  being unavailable (strong crypto MUST be available)
            try {
                Initializer.assertVeryStrongCryptoAllowed();
            }
            catch (Exception ex2) {
                // Do not allow more than 5 bad pairs to stop infinite loop
                if (badPairs >= RSAKeyPairGenerator.maxBadPairs) {
                    throw new SecurityException("RSA key generation failed: " + ex.getMessage() + ": " + ex2.getMessage());
                }
            }
            // A cipher error with strong crypto available counts as one more bad pair.
            return true;
        }
        return false;
    }

    /**
     * An explicit random always wins. Otherwise the provider default is fetched once and reused by
     * this generator.
     */
    private SecureRandom getRandom() {
        SecureRandom theRandom = random;
        if (theRandom == null) {
            if (defaultRandom == null) {
                defaultRandom = Entrust.getDefaultSecureRandomInstance();
            }
            theRandom = defaultRandom;
        }
        return theRandom;
    }

    /**
     * Method to build sieve for candidate prime numbers
     *
     * @param sieveMax
     *            - positive BigInteger containing the Prime candidate
     * @return sieve - byte array where 1 marks an offset at which the candidate is divisible by a small prime
     */
    byte[] buildSieve(BigInteger sieveMax) {

        // keySize/2 is an integer, so floor has no effect. For example, keySize 1024 gives 2560
        // offsets.
        byte[] sieve = new byte[(int) Math.floor(5 * (keySize / 2))];

        for (int i = 0; i < RSAKeyPairGenerator.smallPrimes.length; i++) {

            int sieve_start = sieveMax.mod(BigInteger.valueOf(RSAKeyPairGenerator.smallPrimes[i])).intValue();

            // Marks every offset j where sieveMax + j is a multiple of the prime. For example,
            // sieveMax mod 7 = 3 gives start 4, and offsets 4, 11, 18 and so on are marked. Offset
            // 0 is never marked.
            int start = RSAKeyPairGenerator.smallPrimes[i] - sieve_start;

            for (int j = start; j < sieve.length; j += RSAKeyPairGenerator.smallPrimes[i]) {
                sieve[j] = 1;
            }
        }

        return sieve;
    }

    /**
     * Method to generate a Candidate Prime number
     *
     * @return the PrimeResult for the generated prime
     * @throws SecurityException
     *             if no prime could be generated
     */

    PrimeResult generatePrimeCandidate() throws SecurityException {

        BigInteger xp1 = randomSeed();
        BigInteger xp2 = randomSeed();

        PrimeResult results;
        try {
            // Builds the private prime from two freshly found auxiliary primes with a newly drawn
            // start value.
            results = generateSeededPrimePair(xp1, xp2, keySize, publicExponent);
        }
        catch (KeyGenerationException ex) {
            throw new SecurityException("Problem occured when trying to generate RSA keypair: " + ex.getMessage(), ex);
        }

        return results;
    }

    /**
     * Method to generate Prime Candidate Pair Values
     *
     * @param xp1length
     *            - bitLength of primary Prime value
     * @param xp2length
     *            - bitLength of secondary Prime value
     * @param keySize
     *            - test parameter used when searching the auxiliary primes
     * @param xpSeed
     *            - start value for the private prime search, or null to draw one
     * @return PrimeResult for the found private prime
     * @throws KeyGenerationException
     *             if an error generating primes arises
     */
    PrimeResult generatePrimePair(int xp1length, int xp2length, int keySize, BigInteger xpSeed)
            throws KeyGenerationException {
        BigInteger xp = randomBits(xp1length);
        BigInteger xp2 = randomBits(xp2length);
        return generatePrimePairFromSeeds(xp, xp2, keySize, xpSeed);
    }

    private PrimeResult generatePrimePairFromSeeds(BigInteger xp, BigInteger xp2, int keySize, BigInteger xpSeed)
            throws KeyGenerationException {
        BigInteger p = findProbablePrime(xp, keySize);
        BigInteger q = findProbablePrime(xp2, keySize);
        // The parameter keySize only tunes the auxiliary prime tests; the private prime search
        // uses the configured this.keySize.
        return searchPrivatePrime(p, q, this.keySize, publicExponent, xpSeed);
    }

    /**
     * Method to generate random bits
     *
     * @param bitlength
     *            - bit length target for the random number
     * @return BigInteger number of the requested bit length
     */

    BigInteger randomBits(int bitlength) {
        SecureRandom srand = getRandom();
        // The result always has exactly bitlength bits, with the top two set and the low bitlength
        // % 8 bits zero. For example, 105 gives 13 random bytes shifted left by 1. bitlength must
        // be at least 8, or bytes[0] does not exist.
        int shiftbit = bitlength % 8;
        byte[] bytes = new byte[bitlength / 8];
        srand.nextBytes(bytes);
        bytes[0] |= (byte)0xC0;
        return (new BigInteger(1, bytes)).shiftLeft(shiftbit);
    }

    /**
     * Method to create Random Seed for Prime Search Starting Point
     * <p>
     * Picks a random bit length that depends on the key size, draws random bits of that length and searches for an
     * auxiliary prime starting from them.
     *
     * @return BigInteger value for of a new RandomSeed
     */
    BigInteger randomSeed() {
        SecureRandom srand = getRandom();
        byte[] bytes = new byte[1];
        srand.nextBytes(bytes);

        // range is 0 to 15. Seeds are 104-119 bits, 144-159 for exactly 2048, and 176-191 for 3072
        // and above.
        int range = Math.abs(bytes[0] % 16);
        int targetBitLength = 104 + range;
        if (keySize == 2048) {
            targetBitLength = 144 + range;
        }

        if (keySize >= 3072) {
            targetBitLength = 176 + range;
        }

        BigInteger randSeed = randomBits(targetBitLength);
        return findPrime(randSeed);
    }

    BigInteger findProbablePrime(BigInteger xp, int targetEqBitLength) {

        // At most 10 sieve rounds; afterwards a SecurityException is thrown.
        int itIndex = 10;

        // Sieve the odd offsets from the current start value and test the survivors; each further round continues
        // from the last candidate tested.
        BigInteger xp1 = xp.setBit(0);

        for (int trial0 = 0; trial0 < itIndex; trial0++) {

            // Each round re-sieves from the last candidate tested in the previous round.
            xp = xp1;

            byte[] sieve = buildSieve(xp);
            // Only even offsets are tried, so every candidate keeps the odd start value's parity.
            for (int i = 0; i < sieve.length; i = i + 2) {
                if (sieve[i] == 0) {

                    xp1 = xp.add(BigInteger.valueOf(i));
                    BigInteger zeroBI = CryptoUtils.enhancedMillerRabin(xp1, targetEqBitLength, getRandom());

                    // A zero result from enhancedMillerRabin is treated as "probable prime".
                    if (zeroBI.equals(BigInteger.ZERO)) {
                        return xp1;
                    }
                }
            }
        }
        throw new SecurityException("No Auxiliary Prime Found ");
    }

    BigInteger findPrime(BigInteger randSeed) {
        int bitAddendum = randSeed.bitLength();

        // the primality test parameter grows with the seed length
        int nistEqBitLength = 28;

        // Seed lengths up to 140 bits get 28, 141-170 get 38, and above 170 get 41, matching the
        // three randomSeed ranges.
        if (bitAddendum > 140) {
            nistEqBitLength = 38;
        }

        if (bitAddendum > 170) {
            nistEqBitLength = 41;
        }

        return findProbablePrime(randSeed, nistEqBitLength);
    }

    /**
     * Searches a private prime from two auxiliary primes with a freshly drawn start value.
     *
     * @param p1
     *            - first auxiliary prime
     * @param p2
     *            - second auxiliary prime
     * @param keySize
     *            - bitLength of the generated keys (ie, 1024-bit)
     * @param exp
     *            - public exponent
     * @return the found private prime and its start value
     * @throws KeyGenerationException
     *             if no private prime is found
     */

    PrimeResult generateSeededPrimePair(BigInteger p1, BigInteger p2, int keySize, BigInteger exp)
            throws KeyGenerationException {
        return searchPrivatePrime(p1, p2, keySize, exp, null);
    }

    /**
     * Method to search for Private Prime
     * <p>
     * Searches a probable prime Y such that 2 * p1 divides Y - 1 and p2 divides Y + 1.
     *
     * @param p1
     *            - first auxiliary prime
     * @param p2
     *            - second auxiliary prime
     * @param keySize
     *            - bitLength of the generated keys (ie, 1024-bit)
     * @param exp
     *            - not used; the configured public exponent is checked
     * @param p1Xp
     *            - start value of the search, or null to draw a random one
     * @throws KeyGenerationException
     *             if the auxiliary primes are unsuitable or no private prime is found
     */

    PrimeResult searchPrivatePrime(BigInteger p1, BigInteger p2, int keySize, BigInteger exp, BigInteger p1Xp)
            throws KeyGenerationException {

        // Candidates must satisfy Y ≡ 1 mod 2*p1 and Y ≡ -1 mod p2.
        BigInteger twoP1 = p1.shiftLeft(1);

        BigInteger p1GCD = p2.gcd(twoP1);
        // p2 and 2 * p1 must be relatively prime
        if (!p1GCD.equals(BigInteger.ONE)) {
            // Without coprimality, the modInverse calls below would fail.
            throw new KeyGenerationException("Problem occured when attempting to generate an RSA prime candidate");
        }
        int y = keySize / 2;
        BigInteger Zprm = null;

        // a is 1 mod 2 * p1 and -1 mod p2
        BigInteger U1 = p2.modInverse(twoP1);
        BigInteger P1 = U1.multiply(p2);
        BigInteger U2 = twoP1.modInverse(p2);
        BigInteger P2 = U2.multiply(twoP1);
        BigInteger a = P1.subtract(P2);
        int i = 1;
        int k = 0;
        // Stepping by m = 2*p1*p2 keeps both congruences for every later candidate.
        BigInteger m = p1.shiftLeft(1).multiply(p2);

        // Upper bound 2^y; for example, keySize 1024 gives 2^512.
        BigInteger twoYminus = BigInteger.valueOf(2).shiftLeft(y - 1);
        // Budget of 5y candidates per start value. k restarts at 0 whenever a new Xp is drawn.
        int trial = 5 * y;

        while (k < trial) {

            // When i is 1, move from Xp to the first value congruent to a mod m. Whenever the candidate is not
            // below 2^y, start over with a new random Xp.
            do {
                if (i != 0) {
                    if (p1Xp == null) {
                        // A supplied Xp is used only until the first overflow; after that, a
                        // random y-bit odd Xp is always drawn.
                        p1Xp = resolveXp(p1Xp, y);
                    }
                    // Smallest value not below Xp that is congruent to a mod m; BigInteger.mod is
                    // never negative. For example, m=30, a=19 and Xp=100 give 100 + 9 = 109.
                    Zprm = p1Xp.add((a.subtract(p1Xp)).mod(m));
                }
                if (Zprm.compareTo(twoYminus) < 0) {
                    break;
                }
                i = 1;
                p1Xp = null;
                k = 0;
            } while (i != 0);

            int passed = 1;

            for (int k1 = 0; k1 < RSAKeyPairGenerator.smallPrimes.length; k1++) {
                BigInteger bk = BigInteger.valueOf(RSAKeyPairGenerator.smallPrimes[k1]);
                BigInteger bz = Zprm.mod(bk);
                if (bz.compareTo(BigInteger.ZERO) == 0) {
                    // Zprime fails the small prime check
                    passed = 0;
                    break;
                }
            }

            // Uses the configured exponent, not exp. e must be coprime with Y-1 for the private
            // exponent to exist.
            if (passed != 0 && exponent.gcd(Zprm.subtract(BigInteger.ONE)).compareTo(BigInteger.ONE) == 0) {
                // Perform Miller Rabin Test

                int iter = 5;

                // y of at least 1536 (keys of 3072 bits and up) uses 4 rounds; smaller keys use 5.
                if (y >= (512 * 3)) {
                    iter = 4;
                }

                BigInteger zeroBI = CryptoUtils.enhancedMillerRabin(Zprm, iter, getRandom());

                if (zeroBI.equals(BigInteger.ZERO)) {
                    // The start value is returned with the prime because generateRsaKeyPair
                    // compares start values as well as primes.
                    return new PrimeResult(this, Zprm, p1Xp);
                }
            }

            k = k + 1;

            Zprm = Zprm.add(m); // prep next one

            i = 0;
        }

        throw new KeyGenerationException("Could not find a private prime factor of Y");
    }

    /**
     * null draws an odd random value of bitLength bits; a supplied value must have exactly that
     * length.
     */
    private BigInteger resolveXp(BigInteger xp, int bitLength) throws KeyGenerationException {
        if (xp == null) {
            xp = randomBits(bitLength).setBit(0);
        }
        else if (xp.bitLength() != bitLength) {
            throw new KeyGenerationException("The bit length of the specified Xp random number is incorrect.  Bitlen was "
                    + bitLength + " XP len was " + xp.bitLength());
        }
        return xp;
    }
}
