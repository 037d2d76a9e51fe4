/*
 * Generates RSA key pairs from two primes, each found by sieving random odd candidates against
 * small primes and then running probable-prime tests. The primes are turned into n, d and the CRT
 * values, and the loop keeps drawing new primes until isKeyPairBroken accepts the pair. initialize
 * stores the key size, public exponent, random source and a reusable cipher. If no initialize call
 * came first, generateKeyPair initializes itself with 1024 bits. When SecurityEngine reports FIPS
 * mode, a second pairwise test reports failures through SecurityEngine's error state rather than
 * by throwing.
 */
package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

// RSA key pair generator that runs an encrypt-decrypt self test on every generated pair.

public class RSAKeyPairGenerator extends KeyPairGenerator {

    /**
     * Null until initialize runs, and initialize substitutes 65537 when it is given null.
     */
    private BigInteger publicExponent = null;
    private boolean initialized = false;
    /**
     * Source for prime candidates; initialize falls back to
     * Entrust.getDefaultSecureRandomInstance() when it is given null.
     */
    private SecureRandom random;
    /**
     * Requested modulus length in bits. generateKeyPair raises it to at least 512 and to an even
     * value, and writes the change back here, so later calls keep the adjusted size.
     */
    private int keySize;
    /**
     * Created once by initialize and reused by isKeyPairBroken for every candidate pair.
     */
    private Cipher cipher;

    private static final BigInteger ONE = BigInteger.valueOf(1);
    private static final BigInteger TWO = BigInteger.valueOf(2);

    /**
     * Odd primes up to 499 used by generatePrime to mark sieve offsets whose candidate would be
     * divisible by one of them. 2 is absent because candidates are odd and only even offsets are
     * tried.
     */
    private static final int SMALL_PRIMES[] = {
	3,   5,   7,  11,  13,  17,  19,  23,  29,  31, 
	37,  41,  43,  47,  53,  59,  61,  67,  71,  73, 
	79,  83,  89,  97, 101, 103, 107, 109, 113, 127,
	131, 137, 139, 149, 151, 157, 163, 167, 
	173, 179, 181, 191, 193, 199, 
	211, 223, 227, 229, 233, 239, 241, 251, 
	263, 269, 271, 277, 281, 283, 293, 
	307, 311, 313, 317, 331, 337, 349, 
	353, 359, 367, 373, 379, 383, 389, 
	401, 409, 419, 421, 431, 433, 439, 443, 449, 
	457, 461, 463, 467, 479, 487, 491, 499 };
    
    /**
     * Plaintext for the isKeyPairBroken round trip; PAIRWISE_TEST_DATA below serves
     * checkPairwiseConsistency instead.
     */
    private static final byte[] SELF_TEST_DATA = 
	{ (byte)0x23, (byte)0x89, (byte)0x42, (byte)0x98, (byte)0x34, (byte)0x95, (byte)0x94, (byte)0x35, (byte)0xAD, (byte)0xDD };            
        
    private static final byte[] PAIRWISE_TEST_DATA
	= {(byte)0, (byte)1, (byte)2, (byte)3, (byte)4, (byte)5, (byte)6, (byte)7};

    
    
    public RSAKeyPairGenerator() {
	
	super("RSA");
    }
    
    // Initialises a generator with default parameters:
    public void initialize(int keysize) {
	
	// 65537 is the default RSA public exponent:
	initialize(keysize, null);
    }

    // Initialises a generator with the specified keysize and the supplied random:
    public void initialize(int keysize, SecureRandom random) {

	initialize(keysize, null, random);
    }

    public void initialize(int keysize, BigInteger publicExponent, SecureRandom random) throws InvalidParameterException {
	
	// The flag is set only after the exponent is checked, so an even exponent throws with the earlier
	// exponent, random and key size still in place.

	// 65537 is the default RSA public exponent:
	if(publicExponent == null)
	    publicExponent = BigInteger.valueOf(0x10001);
	else if(publicExponent.mod(TWO).compareTo(ONE) != 0)
	    throw new InvalidParameterException("Sorry, even public exponents are not supported.");

	initialized = true;

	this.random = random;

	if(this.random == null)
	    this.random = Entrust.getDefaultSecureRandomInstance();

	this.keySize = keysize;
	this.publicExponent = publicExponent;

	// If the cipher lookup fails, a SecurityException is thrown after the key size, exponent,
	// random source and flag above have already been stored.
	try {
	    cipher = Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust"); }
	catch(GeneralSecurityException ex) {
	    throw new SecurityException(
		"Please ensure that the Entrust cryptographic service "
		+"provider is intalled; the Entrust provider is required by "
		+"this key generation algorithm"); }
    }

    // Generates a pair of RSA keys:
    public KeyPair generateKeyPair() {

	// Called before lazy initialization and before any prime is generated.
	SecurityEngine.assertCryptoOperationsAllowed();

	// 1024 is the default RSA keysize:
	if(!initialized)
	    initialize(1024);

	// Example: a request for 1025 bits becomes 1026, so each prime from generatePrime gets 513
	// bits, while anything under 512 becomes 512.
	if(this.keySize < 512)
	    this.keySize = 512;

	// Round an odd keysize up to the next even value:
	if((this.keySize & 1) == 1)
	    this.keySize++;

	RSAPublicKey rsaPublic = null;
	RSAPrivateKey rsaPrivate = null;

	do {

	    // Create two probable primes:

	    BigInteger prime1 = generatePrime();
	    BigInteger prime2 = generatePrime();

	    // Orders the primes so that prime1 is the larger one, p, and prime2 is q; qInv below is
	    // then q inverse mod p.
	    if(prime1.compareTo(prime2) < 0 ) {
	    
		BigInteger t = prime1;
		prime1 = prime2;
		prime2 = t;
	    }

	    // Create the modulus:

	    prime1 = prime1.subtract(ONE);
	    // From here prime1 and prime2 hold p-1 and q-1, and later lines add ONE back wherever p or
	    // q themselves are needed.
	    prime2 = prime2.subtract(ONE);
	    BigInteger phi = prime1.multiply(prime2);

	    // If gcd(e, (p-1)(q-1)) != 1, then try again:
	    if(publicExponent.gcd(phi).compareTo(ONE) != 0)
		continue;
	    
	    BigInteger n = (prime1.add(ONE)).multiply(prime2.add(ONE));

	    // The inverse exists only because the gcd check above passed; modInverse throws
	    // ArithmeticException when it does not.
	    BigInteger d = publicExponent.modInverse(phi);

	    rsaPublic = new RSAPublicKey(n, publicExponent);
	    BigInteger dp = d.mod(prime1);
	    BigInteger dq = d.mod(prime2);
	    BigInteger qInv = (prime2.add(ONE)).modInverse(prime1.add(ONE));

	    // Arguments are passed in the order n, e, d, p, q, d mod (p-1), d mod (q-1), q inverse mod
	    // p.
	    rsaPrivate = new RSAPrivateKey
		(n, publicExponent, d,
		 prime1.add(ONE), prime2.add(ONE), dp, dq, qInv);

	} while(isKeyPairBroken(rsaPublic, rsaPrivate));

	KeyPair keyPair = new KeyPair(rsaPublic, rsaPrivate);

	// The pairwise test runs only under these SecurityEngine conditions, and it signals failure
	// through setErrorState rather than a return value.
	if(SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1) 
	    checkPairwiseConsistency(keyPair);

	return keyPair;
    }

    /**
     * Uses its own Cipher and PAIRWISE_TEST_DATA. A ciphertext equal to the plaintext, a
     * decryption that differs from it, or a GeneralSecurityException is each reported through
     * SecurityEngine.setErrorState.
     */
    private void checkPairwiseConsistency(KeyPair keyPair) {

	Cipher c = null;
	
	try {
	    c = Cipher.getInstance("RSA", "Entrust"); }
	catch(GeneralSecurityException ex) { 
	    SecurityEngine.setErrorState(
		"Unable to perform RSA pair-wise consistency test; "
		+"Please ensure the Entrust cryptographic security "
		+"provider is installed"); }

	try {

	    c.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
	    
	    byte[] ciphertext = c.doFinal(PAIRWISE_TEST_DATA);
	        
	    if(Arrays.equals(PAIRWISE_TEST_DATA, ciphertext))
		SecurityEngine.setErrorState("RSA pair-wise consistency test failed");

	    c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());

	    byte[] plaintext = c.doFinal(ciphertext);

	    if(!Arrays.equals(PAIRWISE_TEST_DATA, plaintext))
		SecurityEngine.setErrorState("RSA pair-wise consistency test failed");
	}
	catch(GeneralSecurityException ex) {
	    SecurityEngine.setErrorState("RSA pair-wise consistency test failed: "+ex.toString()); }
    }

    /**
     * Returns true, which sends generateKeyPair back for fresh primes, when the decrypted bytes
     * differ from SELF_TEST_DATA or when the cipher throws any GeneralSecurityException.
     */
    private boolean isKeyPairBroken(RSAPublicKey pub, RSAPrivateKey prv) {

	// Perform encrypt-decrypt consistency test:
	try {

	    cipher.init(Cipher.ENCRYPT_MODE, pub);
	    
	    byte[] ciphertext = cipher.doFinal(SELF_TEST_DATA);

	    cipher.init(Cipher.DECRYPT_MODE, prv);

	    byte[] plaintext = cipher.doFinal(ciphertext);

	    if(!Arrays.equals(SELF_TEST_DATA, plaintext))
		return true;
	    else return false;
	}
	catch(GeneralSecurityException ex) {
	    return true; }
    }

    /**
     * Builds one prime of keySize/2 bits. It draws a random candidate, forces it odd with its top
     * two bits set, and marks sieve offsets that would make candidate plus offset divisible by a
     * small prime. It then tests the unmarked even offsets in ascending order and draws a new
     * candidate if none passes. With the top two bits set each prime is at least 0.75 times
     * 2^(keySize/2), so the product of two has at least keySize bits.
     */
    private BigInteger generatePrime() {

	BigInteger prime = null;

	int keysize = this.keySize / 2;

	// Example: keySize 1024 gives keysize 512 and a 2560-entry sieve, and 6 tests, passed to
	// isProbablePrime as certainty 12.
	int sieveSize = (int)Math.floor(5.0 * (double)keysize);

	// Number of probable prime tests (keysizes above 1600 end up with 13):
	int nProbablePrimeTests;
	    
	if(keysize >= 1601)
	    nProbablePrimeTests = 2;
	if (keysize >= 1024 && keysize <= 1600)
	    nProbablePrimeTests = 3;
	else if(keysize >= 768 && keysize <= 1023)
	    nProbablePrimeTests = 4;
	else if(keysize >= 512  && keysize <= 767)
	    nProbablePrimeTests = 6;
	else nProbablePrimeTests = 13;
	    
	while(true) {
		
	    // 2.
	    prime = new BigInteger(keysize, random);

	    byte[] sieve = new byte[sieveSize];
	    
	    // 4.
	    prime = prime.setBit(keysize - 1);
	    prime = prime.setBit(keysize - 2);
	    prime = prime.setBit(0);

	    // 6.
	    if((prime.add(BigInteger.valueOf(4000))).bitLength() > keysize) {
		// Redraws when adding 4000 would carry the candidate past keysize bits, which happens only
		// for draws within 4000 of 2^keysize.
		continue; }

	    int smallPrime;
	    int step7b = 0;
	    int step7c = 0;

	    for(int i = 0; i < SMALL_PRIMES.length; i++) {

		smallPrime = SMALL_PRIMES[i];

		// step7c is an offset at which prime plus offset is a multiple of smallPrime, and the
		// inner loop marks it and every smallPrime-th offset after it. Example: prime mod 3 = 1
		// gives step7c 2, so offsets 2, 5, 8 and so on are marked.
		step7b = prime.mod(BigInteger.valueOf(smallPrime)).intValue();

		step7c = smallPrime - step7b;

		for(int j = step7c; j < sieve.length; j += smallPrime)
		    sieve[j] = 1;
	    }

	    // 10.

	    int smallDelta = 0;
		
	    // Only even offsets are tried, because prime is odd and an odd offset would give an even
	    // number.
	    for(int s = 0; s < sieve.length; s+=2) {

		// 11.
		if(sieve[s] == 0) {

		    // 12.
		    smallDelta = s;

		    // 13.
		    BigInteger v_tempPrime = prime.add(BigInteger.valueOf(smallDelta));

		    // Certainty 2*nProbablePrimeTests bounds the chance that a composite passes at 2 to
		    // the minus certainty.
		    if(v_tempPrime.isProbablePrime(2*nProbablePrimeTests))
			return v_tempPrime;
		}

	    }
	}
    }
    
}
