package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Generates pseudo-random bits as specified by ANSI X9.31 Appendix A.2.4,
 * using AES with a 256-bit key as the underlying block cipher.
 */
public class X9_31usingAES256 extends X9_31 {
    /**
     * 48 bytes is one 32-byte AES-256 key followed by one 16-byte V block; initFromSeed reads only
     * the first 48 bytes of a longer seed.
     */
    private final static int minSeedLength = 48;

    /**
     * Create an instance with which to generate
     * cryptographically strong pseudo-random bits.
     * 
     */
    public X9_31usingAES256() throws SecurityException { 
        super(true);
    	// generateSeed returns a SHA-512 digest of 64 bytes, so the 48-byte minimum is always met
    	// here.
    	byte[] initialSeed = SeedGenerator.generateSeed();
    	try {
    		initFromSeed(initialSeed);
    	} catch(IllegalArgumentException iae) {
        	// this should never occur because the seed generator will get enough initial seed data
    		throw new RuntimeException("Logic Error: The seed generator did not provide enough initial seed data: " +  iae.toString());
        }
    }
                                                                              
	/**
 	 * Create an instance from the given initial seed.
	 * @param seed the initial seed.
	 * @param isFipsMode passed on to the superclass
	 */
	protected X9_31usingAES256(byte[] seed, boolean isFipsMode) 
		throws IllegalArgumentException, SecurityException {
		super(isFipsMode);
		// initFromSeed wipes the caller's seed array, including when it rejects it.
		initFromSeed(seed);
	}
	
    /**
     * Package private; used by the known answer tests to set the values directly:
     * <ul>
     * <li><code>seedV</code> = ANSI X9.31 seed used for initializing PRNG</li> 
     * <li><code>seedK</code> = ANSI X9.31 key used for initializing PRNG</li>
     * <li><code>seedDT</code> = ANSI X9.31 date/time used for initializing PRNG</li>
     * </ul>
     * 
     * @param seedV
     * @param seedK
     * @param seedDT
     * @throws IllegalArgumentException
     * @throws SecurityException
     */
    X9_31usingAES256(byte[] seedV, byte[] seedK, byte[] seedDT) throws IllegalArgumentException, SecurityException  {
		// Argument order is (V, K, DT); V and DT are one AES block each, and K is a 32-byte
		// AES-256 key.
		super(false);
    	SecretKey secretKey = null;
    	try {
			if(seedV == null || seedV.length != 16) {
				throw new IllegalArgumentException("'v' must contain exactly " + (128/8) + " bytes of data");
			} else if(seedK == null || seedK.length != 32) {
				throw new IllegalArgumentException("'k' must contain exactly " + (256/8) + " bytes of data");
			} else if(seedDT == null || seedDT.length != 16) {
				throw new IllegalArgumentException("'dt' must contain exactly " + (128/8) + " bytes of data");
			}
    		// V is copied into the existing v array, so v must already hold at least 16 bytes.
    		CryptoUtils.arraycopy(seedV, 0, v, 0, 16);
    		try {
    			cipher = Cipher.getInstance("AES/ECB/NoPadding", "Entrust");
    		} catch(GeneralSecurityException gse) {
    			throw new SecurityException("The Entrust provider is required, but not found; Please ensure that Entrust provider is installed: " + gse.toString());
    		}
    		secretKey = new SecretKey(seedK, "AES");
    		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    		// DT is kept by reference and is not wiped, unlike V and K.
    		dt = seedDT;
      	} catch(GeneralSecurityException gsex) {
    		// this should never happen
    		throw new RuntimeException("Logic Problem: " + gsex.toString());
    	} finally {
    		// Runs even if validation or cipher setup fails, so the caller's V and K arrays always
    		// come back zeroed.
    		SecureUtils.wipe(seedV);
    		SecureUtils.wipe(seedK);
    		seedV = seedK = null;
    		if(secretKey != null) {
    			secretKey.destroyCriticalData();
    			secretKey = null;
    		}
    	}
    }

    /**
     * Used by FIPS power-on self tests; Either passes or it sets the
     * Error state of the FIPS security engine.
     */
    public static void runFipsKat() {
    	final byte[] SEED_KAT_1 = new byte[] {-90,-107,6,-28,-27,-128,-122,-31,-71,-25,-26,62,104,-56,-66,-123,103,-112,88,39,114,-35,101,99,-37,-120,-18,105,35,-29,-115,-64};
    	final byte[] SEED_KAT_2 = new byte[] {98,-88,113,57,-85,104,-88,109,-66,95,112,82,-101,100,-45,23};
    	final byte[] SEED_KAT_3 = new byte[] {-128,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0};
    	final byte[] KAT_1 = new byte[] {-102,51,101,-52,100,-125,-23,-60,29,70,-69,100,-81,51,95,21};
        	
    	//	Use the supplied test vectors.
        SecurityEngine.assertCryptoOperationsAllowed();
        // Each test builds a fresh generator from fixed V, K and DT and compares only the first
        // 16-byte block.
        X9_31usingAES256 kat = new X9_31usingAES256(SEED_KAT_3, SEED_KAT_1, SEED_KAT_2);
        byte[] rnd = kat.nextBlock();
        // A mismatch sets the engine error state instead of throwing, so the remaining tests still
        // run.
        if (!Arrays.equals(rnd, KAT_1)) {
        	SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
        }

    	final byte[] SEED_KAT_4 = new byte[] {-90,-107,6,-28,-27,-128,-122,-31,-71,-25,-26,62,104,-56,-66,-123,103,-112,88,39,114,-35,101,99,-37,-120,-18,105,35,-29,-115,-64};
    	final byte[] SEED_KAT_5 = new byte[] {98,-88,113,57,-85,104,-88,109,-66,95,112,82,-101,100,-45,86};
    	final byte[] SEED_KAT_6 = new byte[] {-1,-1,-1,-1,-1,-1,-1,-1,0,0,0,0,0,0,0,0};
    	final byte[] KAT_2 = new byte[] {-45,-112,48,20,103,-123,52,-27,109,-37,112,112,-126,-121,-12,-11};

    	// The key vector equals the first test's; the tests differ in DT and V.
    	kat = new X9_31usingAES256(SEED_KAT_6, SEED_KAT_4, SEED_KAT_5);
        rnd = kat.nextBlock();
        if (!Arrays.equals(rnd, KAT_2)) {
        	SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
        }

    	final byte[] SEED_KAT_7 = new byte[] {-90,-107,6,-28,-27,-128,-122,-31,-71,-25,-26,62,104,-56,-66,-123,103,-112,88,39,114,-35,101,99,-37,-120,-18,105,35,-29,-115,-64};
    	final byte[] SEED_KAT_8 = new byte[] {98,-88,113,57,-85,104,-88,109,-66,95,112,82,-101,100,-45,-106};
    	final byte[] SEED_KAT_9 = new byte[] {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    	final byte[] KAT_3 = new byte[] {-112,-22,-37,-120,-42,-118,-37,85,-93,-112,-80,-80,83,63,-53,3};

    	kat = new X9_31usingAES256(SEED_KAT_9, SEED_KAT_7, SEED_KAT_8);
        rnd = kat.nextBlock();
        if (!Arrays.equals(rnd, KAT_3)) {
        	SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
        }
    }

    /**
     * Reseeds this random object. The given seed supplements, rather than
     * replaces, the existing seed. Thus, repeated calls are guaranteed
     * never to reduce randomness.
     *
     * @param seed the seed.
     */
    protected final synchronized void engineSetSeed(byte[] seed) throws SecurityException
    {
		// Checked before the empty-seed early return, so a disabled engine throws even for a null
		// seed.
		SecurityEngine.assertCryptoOperationsAllowed();
    	// A null or empty seed leaves key, V and the cipher unchanged.
    	if(seed == null || seed.length == 0) {
    		return;
    	}
    	// The array is used directly, and thus required wiped afterwards.
    	byte[] seedArray = null;
    	SecretKey secretKey = null;
    	try {
    		// SHA-384 yields exactly 48 bytes: bytes 0 to 31 go into the key and bytes 32 to 47
    		// into V. A shorter digest would index past the end of the array.
    		seedArray = AlgorithmID.MessageDigestAlgs.id_sha384.getEntrustMessageDigestInstance().digest(seed);
    		// The input is a large amount of possible unknown entropy, so just xor it through a message digest to spread it.
    		key[0] ^= seedArray[0];
    		key[1] ^= seedArray[1];
    		key[2] ^= seedArray[2];
    		key[3] ^= seedArray[3];
    		key[4] ^= seedArray[4];
    		key[5] ^= seedArray[5];
    		key[6] ^= seedArray[6];
    		key[7] ^= seedArray[7];
    		key[8] ^= seedArray[8];
    		key[9] ^= seedArray[9];
    		key[10] ^= seedArray[10];
    		key[11] ^= seedArray[11];
    		key[12] ^= seedArray[12];
    		key[13] ^= seedArray[13];
    		key[14] ^= seedArray[14];
    		key[15] ^= seedArray[15];
    		key[16] ^= seedArray[16];
    		key[17] ^= seedArray[17];
    		key[18] ^= seedArray[18];
    		key[19] ^= seedArray[19];
    		key[20] ^= seedArray[20];
    		key[21] ^= seedArray[21];
    		key[22] ^= seedArray[22];
    		key[23] ^= seedArray[23];
    		key[24] ^= seedArray[24];
    		key[25] ^= seedArray[25];
    		key[26] ^= seedArray[26];
    		key[27] ^= seedArray[27];
    		key[28] ^= seedArray[28];
    		key[29] ^= seedArray[29];
    		key[30] ^= seedArray[30];
    		key[31] ^= seedArray[31];
    		// V is 16 bytes
    		v[0] ^= seedArray[32];
    		v[1] ^= seedArray[33];
    		v[2] ^= seedArray[34];
    		v[3] ^= seedArray[35];
    		v[4] ^= seedArray[36];
    		v[5] ^= seedArray[37];
    		v[6] ^= seedArray[38];
    		v[7] ^= seedArray[39];
    		v[8] ^= seedArray[40];
    		v[9] ^= seedArray[41];
    		v[10] ^= seedArray[42];
    		v[11] ^= seedArray[43];
    		v[12] ^= seedArray[44];
    		v[13] ^= seedArray[45];
    		v[14] ^= seedArray[46];
    		v[15] ^= seedArray[47];
    		// The digest output is wiped before the new key object is built.
    		SecureUtils.wipe(seedArray);
    		seedArray = null;
    		// reinitialize the cipher
    		secretKey = new SecretKey(key, "AES");
       		try {
    			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
       		} catch(GeneralSecurityException gsex) {
       			// This should never happen.
       			throw new RuntimeException("Logic Problem: " + gsex.toString());
       		} finally {
       			// Only the SecretKey copy is destroyed; the key field keeps its bytes so the next
       			// reseed can XOR into them.
       			secretKey.destroyCriticalData();
       			secretKey = null;
       		}
    	} catch(NoSuchAlgorithmException nsae) {
    		throw new SecurityException("The Entrust JCA/JCE cryptographic service provider has been tampered with: " +
    				"An implementation for a supported message digest algorithm could not be found: " + nsae.toString());
    	}
    }

    /**
     * For AES, the block size is always 128 bits.
     * @return the block size that is used by the underlying block cipher.
     */
    final int getBlockSize() {
    	// AES always uses a 16-byte block, whatever the key size.
    	return 16;
    }
    
    /**
     * XOR a block of bytes.
     * @param block the block to be XOR'd
     * @param mask the mask to XOR.
     */
    final void xorBlock(byte[] block, byte[] mask) {
        // Both arrays must hold at least 16 bytes; the result replaces the contents of block.
        block[0] ^= mask[0];
        block[1] ^= mask[1];
        block[2] ^= mask[2];
        block[3] ^= mask[3];
        block[4] ^= mask[4];
        block[5] ^= mask[5];
        block[6] ^= mask[6];
        block[7] ^= mask[7];
        block[8] ^= mask[8];
        block[9] ^= mask[9];
        block[10] ^= mask[10];
        block[11] ^= mask[11];
        block[12] ^= mask[12];
        block[13] ^= mask[13];
        block[14] ^= mask[14];
        block[15] ^= mask[15];
    }

    /**
     * Initialize the cipher key and V from the given seed; the seed is wiped afterwards.
     * 
	 * @param seed the initial seed.
	 */
	private void initFromSeed(byte[] seed)
		throws IllegalArgumentException, SecurityException {
		SecretKey secretKey = null;
		try {
			// The length check sits inside the try, so the finally block wipes a too-short seed
			// before the exception leaves.
			if(seed == null || seed.length < minSeedLength) {
				throw new IllegalArgumentException("'seed' must contain at least " + minSeedLength + " bytes of data");
			}
    		try {
    			cipher = Cipher.getInstance("AES/ECB/NoPadding", "Entrust");
    		} catch(GeneralSecurityException gse) {
    			// SecurityException is not a GeneralSecurityException, so it passes the outer
    			// catch unchanged.
    			throw new SecurityException("The Entrust provider is required, but not found; Please ensure that Entrust provider is installed: " + gse.toString());
    		}
			key = new byte[32];
			// seed array must be wiped afterwards
			CryptoUtils.arraycopy(seed, 0, key, 0, 32);
    		secretKey = new SecretKey(key, "AES");
    		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			// Bytes 32 to 47 become V; anything past byte 47 is ignored.
			CryptoUtils.arraycopy(seed, 32, v, 0, 16);
		} catch(GeneralSecurityException gsex) {
			// this should never happen
			throw new RuntimeException("Logic Problem: " + gsex.toString());
		} finally {
			SecureUtils.wipe(seed);
			seed = null;
			if(secretKey != null) {
				secretKey.destroyCriticalData();
				secretKey = null;
			}
		}
	}
}
