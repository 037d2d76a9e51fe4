package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.rsa.RSAPrivateKey;
import iaik.security.rsa.RSAPublicKey;

import java.math.BigInteger;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;

import javax.crypto.Cipher;

/**
 * Class definition for the RSAKeyPairGenerator class.
 *        An RSA key pair generator instance is always used
 *        through the KeyPairGenerator class and should
 *        normally not be instantiated directly.
 *  
 *        Key sizes below 512 bits are raised to 512 bits, odd key sizes are
 *        rounded up to the next even size.
 *        Even public exponents are not supported.
 *        If no explicit key size is given 1024 bits is taken as default. The
 *        default public exponent is 2^16 + 1.
 */
public class RSAKeyPairGenerator extends KeyPairGenerator {

  /**
   * Size of the key to generate.
   */
  private int keySize;

  /**
   * Source of randomness.
   */
  private SecureRandom random;

  /**
   * Public exponent to use.
   */
  private BigInteger publicExponent = null;

  /**
   * Whether this class was already initialized.
   */
  private boolean initialized = false;
  
  /**
   * Cipher used for pair-wise consistency testing.
   */
  private javax.crypto.Cipher cipher;

  /**
   * The big integer value 1.
   */
  private static final BigInteger ONE = BigInteger.valueOf(1);

  /**
   * The big integer value 2.
   */
  private static final BigInteger TWO = BigInteger.valueOf(2);

  /**
   * A table of small prime numbers for sieving large primes.
   */
  private static final int[] SMALL_PRIMES = {
    3, 5, 7, 11, 13, 17, 19, 23, 29, 31, 37, 41, 43, 47, 53, 59, 61, 67, 71,
    73, 79, 83, 89, 97, 101, 103, 107, 109, 113, 127, 131, 137, 139, 149, 151,
    157, 163, 167, 173, 179, 181, 191, 193, 199, 211, 223, 227, 229, 233, 239,
    241, 251, 263, 269, 271, 277, 281, 283, 293, 307, 311, 313, 317, 331, 337,
    349, 353, 359, 367, 373, 379, 383, 389, 401, 409, 419, 421, 431, 433, 439,
    443, 449, 457, 461, 463, 467, 479, 487, 491, 499
  };  


  /**
   * Create new RSA key pair generator instance using the default public exponent 2^16 + 1.
   */
  public RSAKeyPairGenerator() {
    super("RSA");
  }

  /**
   * Initialize with the given key size.
   *
   * @param  keysize   the specified key size in number of bits
   */
  public void initialize(int keysize) {
    initialize(keysize, null);
  }

  /**
   * Initialize with the given key size. The given source of randomness is not
   * used; the default secure random instance is taken instead.

   * @param  keysize   the specified key size in number of bits
   * @param  random    the source of randomness
   */
  public void initialize(int keysize, SecureRandom random) {
    initialize(keysize, null, null);
  }

  /**
   * Initialize for using <code>random</code>.
   *
   * @param  keysize   the specified key size in number of bits
   * @param pubExponent The public exponent to use.
   * @param  random    the source of randomness
   */
  public void initialize(int keysize, BigInteger pubExponent, SecureRandom random)
		throws InvalidParameterException
  {              
    initialized = true;
    if (pubExponent == null) pubExponent = BigInteger.valueOf(65537); /* F4 */
    else {
        //check if the exponent is an even number
        if (pubExponent.mod(TWO).compareTo(ONE) != 0) {
            throw new InvalidParameterException("Sorry, even public exponents are not supported.");
        }
    }
    this.random = random;
    if (this.random == null) this.random = com.solrator.toolkit.security.provider.Entrust.getDefaultSecureRandomInstance();
    this.keySize = keysize;
    this.publicExponent = pubExponent;
    try {
    	// The cipher is created once here and reused by pairwiseTestFails for every candidate key
    	// pair, so generation cannot start without the Entrust provider.
    	cipher = javax.crypto.Cipher.getInstance("RSA/1/PKCS1Padding", "Entrust");
    } catch (java.security.GeneralSecurityException ex) {
		throw new java.lang.SecurityException("Please ensure that the Entrust cryptographic service provider is intalled; the Entrust provider is required by this key generation algorithm");
    }
  }

  /**
   * Generate the key pair.
   *
   * @return the new key pair
   */
  public KeyPair generateKeyPair() {
    SecurityEngine.assertCryptoOperationsAllowed();
    if (!initialized) {
        // 1024 bits key size as default if no key size was given.
        initialize(1024);
    }

    // The key size is at least 512 bits and even.
    if (keySize < 512) keySize = 512;
    // For example, 500 becomes 512 and 1025 becomes 1026, so each prime gets exactly half the
    // bits.
    if (keySize % 2 == 1) keySize++;
    
    BigInteger p, q;
    BigInteger pMinusOne, qMinusOne;
    BigInteger phi,     // phi = p-1 * q-1
	           n,       // modulus n = p * q
	           d,       // exponent d = e^(-1)
	           ph,      // dp = d mod p-1
	           qh,      // dq = d mod q-1
	           qInverse;// qinv = q^(-1)
    
    //Create RSA public key
    RSAPublicKey publicKey = null;
    //Create RSA private key
    RSAPrivateKey privateKey = null;

    // New primes are drawn until a key pair encrypts and decrypts PAIRWISE_TEST_VECTOR back to
    // itself.
    do {
    	// Create two large primes p.
    	p = generatePrime();
    	// Create two large primes q.
    	q = generatePrime();
    	//If q > p swap p and q.
    	if (p.compareTo(q) < 0) {
    		BigInteger r = p;
    		p = q;
    		q = r;
    	}

    	pMinusOne = p.subtract(ONE);
    	qMinusOne = q.subtract(ONE);
    	phi = pMinusOne.multiply(qMinusOne);

          // d exists only when e and phi are coprime; otherwise this pass builds no new keys.
          if (publicExponent.gcd(phi).compareTo(ONE) == 0) {

              // n = p * q
              n = p.multiply(q);

              // d  = e^(-1)
              d = publicExponent.modInverse(phi);

              // dp = d mod p - 1
              ph = d.mod(pMinusOne);

              // dq = d mod q - 1
              qh = d.mod(qMinusOne);

              // qinv  = q^(-1)
              qInverse = q.modInverse(p);

              //Create RSA public key
              publicKey = new RSAPublicKey(n, publicExponent);
              //Create RSA private key
              privateKey = new RSAPrivateKey(n, publicExponent, d, p, q, ph, qh, qInverse);
          }
      } while (pairwiseTestFails(publicKey, privateKey));

        //Build my own key pair with the two keys
        KeyPair keyPair = new KeyPair(publicKey, privateKey);
	// This second consistency check runs only in FIPS mode or when the engine state is 1; a
	// failure sets the engine error state instead of throwing.
	if (SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1) {
		checkKeyPair(keyPair);
	}
	return keyPair;
    }

	/**
	 * Perform pair-wise consistency test for this new key pair.
	 * 
	 * @param keyPair The key pair to check.
	 */
	private void checkKeyPair(KeyPair keyPair) {
		Cipher cipher = null;
		try {
			cipher = Cipher.getInstance("RSA", "Entrust");
		} catch (java.security.GeneralSecurityException ex) {
			SecurityEngine.setErrorState("Unable to perform RSA pair-wise consistency test; Please ensure the Entrust cryptographic security provider is installed");
		}
		try {
			cipher.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
			// A ciphertext equal to the plaintext means the public key left the block unchanged,
			// which counts as a failure just like a wrong decryption.
			byte[] out = cipher.doFinal(PAIRWISE_TEST_BLOCK);
			if (java.util.Arrays.equals(PAIRWISE_TEST_BLOCK, out))
				SecurityEngine.setErrorState("RSA pair-wise consistency test failed");
			cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
			out = cipher.doFinal(out);
			if (!java.util.Arrays.equals(PAIRWISE_TEST_BLOCK, out))
				SecurityEngine.setErrorState("RSA pair-wise consistency test failed");
		}
		catch (java.security.GeneralSecurityException ex) {
			SecurityEngine.setErrorState("RSA pair-wise consistency test failed: " + ex.toString());
		}
	}

	/**
	 * Test a new key pair by encrypting and decrypting a fixed test vector.
	 * 
	 * @param publicKey The public key under test.
	 * @param privateKey The private key under test.
	 * 
	 * @return False if the key pair passes the consistency check.
	 */
	private boolean pairwiseTestFails(RSAPublicKey publicKey,
			RSAPrivateKey privateKey){
	
		try {
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
			byte[] out = cipher.doFinal(PAIRWISE_TEST_VECTOR);

			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
			out = cipher.doFinal(out);
			if (!java.util.Arrays.equals(
					PAIRWISE_TEST_VECTOR, out)) return true;
			// Any exception during the round trip counts as a failure, so the caller retries with
			// new primes.
			return false;
		} catch (java.security.GeneralSecurityException ex) {
			return true;
		}
	}
  
  /**
   * Returns a probable prime of keySize/2 bits with its top two bits set, so the product of two
   * such primes has exactly keySize bits.
   */
  private BigInteger generatePrime() {
    // Generates a probable prime of half the key size. Random candidates are
    // pre-filtered with a sieve of small primes before the Miller-Rabin tests.

    // Rabin-Miller iteration steps regarding the prime candidate binary length.
    final int primeSize = keySize / 2;
    // The sieve window is five times the prime size. For example, 512-bit primes get a 2560-entry
    // window.
    int sieveValues = (int)(5.0 * primeSize);
    int RABIN_MILLER_ROUNDS;
    if (primeSize > 1600) RABIN_MILLER_ROUNDS = 2; 	//overwritten by the chain below
    if ((primeSize > 1023) && (primeSize < 1601)) RABIN_MILLER_ROUNDS = 3; //three rounds for primes of 1024 to 1600 bits.
    else if ((primeSize > 767) && (primeSize < 1024)) RABIN_MILLER_ROUNDS = 4; //four rounds for primes of 768 to 1023 bits.
    else if ((primeSize > 511) && (primeSize < 768)) RABIN_MILLER_ROUNDS = 6; //six rounds for primes of 512 to 767 bits.
    else RABIN_MILLER_ROUNDS = 13; // = 64 fips rounds/5 Miller Rabin rounds

    // Candidates whose value plus 4000 would exceed primeSize bits are redrawn, as is the whole
    // window when no prime is found in it.
    while (true) {

      /* Obtain the next random number of bitlength keySize/2*/
      BigInteger probablyPrime = new BigInteger(keySize / 2, random);

      /* Calculate a window for the application of the sieve of Eratosthenes */
      byte[] sieve = new byte[sieveValues];

      /* Fill the window with a fast sieve */
      /* Make sure the highest two bits are set to get a modulus of full length. */
      /* Make sure the candidate is odd. */
      probablyPrime = probablyPrime.setBit(primeSize - 1).setBit(primeSize - 2).setBit(0);
      /* Skip candidates that could grow beyond the prime size when offsets are added. */
      if(probablyPrime.add(BigInteger.valueOf(4000)).bitLength() > primeSize) continue;

      // The table starts at 3, because divisibility by 2 is already excluded by the odd candidate.
      for (int index = 0; index < SMALL_PRIMES.length; index++) {
        // sieve[i] marks candidate + i as divisible by the small prime. For example, candidate mod
        // 3 = 1 marks offsets 2, 5, 8 and so on.
        int residue = probablyPrime.mod(BigInteger.valueOf(SMALL_PRIMES[index])).intValue();
        for (int index2 = (SMALL_PRIMES[index] - residue); index2 < sieve.length; index2 += SMALL_PRIMES[index]) {
          sieve[index2] = (byte)1;
        }
      }

      /*
       * Search for a prime.
       * Get the next odd integer to pre-filter number to be Rabin-Miller prime tested.
       */
      for (int index = 0; index < sieve.length; index += 2) {
        // Only even offsets are tried, so every tested number stays odd.
        if (sieve[index] == 0) {
          // isProbablePrime takes a certainty rather than a round count; the error chance is at
          // most 2^-certainty, for example 2^-6 when RABIN_MILLER_ROUNDS is 3.
          BigInteger possPrime
            = probablyPrime.add(BigInteger.valueOf(index));

          /* See if we have a prime. */
          if (possPrime.isProbablePrime(2 * RABIN_MILLER_ROUNDS)) return possPrime;
        }
      }
      /* Didn't find a prime, start over. */
    }
  }
  //Fixed test vector for pair-wise key consistency tests.
  private static final byte[] PAIRWISE_TEST_VECTOR = {
    0x23, (byte)(0x89), 0x42, (byte)(0x98), 0x34, (byte)(0x95), (byte)(0x94), 0x35, (byte)(0xAD), (byte)(0xDD)
  };
  //Fixed test block for pair-wise key consistency tests.
  private static final byte[] PAIRWISE_TEST_BLOCK = {
    0,1,2,3,4,5,6,7
  };
}
