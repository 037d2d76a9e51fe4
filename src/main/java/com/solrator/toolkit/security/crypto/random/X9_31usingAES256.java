package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.cipher.SecretKey;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * An ANSI X9.31 PRNG using AES with a 256-bit key.
 * 
 * Internal Notation	X9.31			Description
 * seedV    		V				the vector V of block size
 * dateTime			DT				Date/Time value DT of block size
 * keyBytes			K				AES 256-bit key
 * cipher			E				the AES encryption engine
 */
public class X9_31usingAES256 extends X9_31 {

	private static final long serialVersionUID = 0L;

	/**
	 * The number of bytes of seed data minimally required.
	 */
	private static final int seedLength = 48;
		
	/**
	 * Create a new instance of X9_31usingAES256,
	 * using {@link SeedGenerator} for initial seeding.
	 */
	public X9_31usingAES256() {
		// The seed array is owned here and is wiped by initFromSeed on every path, so no copy of
		// it outlives construction.
		super(true);
		final byte[] seed = SeedGenerator.generateSeed();
		try{
			initFromSeed(seed);
		}catch (IllegalArgumentException e) {
			// initFromSeed throws IllegalArgumentException only for a null or under-48-byte seed.
			// Here that means the generator itself came up short, so it is reported as an internal
			// logic error.
			throw new EntrustLogicError("The seed generator did not provide enough initial seed data", e);
		}
	}
	
	/**
	 * Create a new instance of X9_31usingAES256 with the given seed of
	 * at least 48 bytes.  Will make a copy of this seed, and will wipe
	 * the given seed.
	 * @param seed  the seed value
	 * @param useTimestamp  passed on to the superclass constructor
	 * @throws IllegalArgumentException  if the input seed contains
	 * less than 48 bytes
	 * @throws SecurityException  required for Java API exceptions
	 */
	X9_31usingAES256( byte[] seed, boolean useTimestamp )
	throws IllegalArgumentException, SecurityException {
		super(useTimestamp);
		initFromSeed(seed);
	}

	/**
	 * Creates a New instance of X9_31usingAES256 with the given AES 256-bit key and
	 * 128-bit Date/Time value (DT).
	 * Used only for testing to bypass seeding and set all three
	 * inputs (DT, V, K) explicitly.
	 * V is copied; V and the key are wiped by this constructor,
	 * and DT is kept as given.
	 *
	 * @param v  the initial value of the vector V
	 * @param k  the 256-bit key value
	 * @param dt  the 128-bit Date/Time value (DT)
	 * @throws IllegalArgumentException  if the input arrays do not contain
	 * exactly the correct lengths
	 * @throws SecurityException  not thrown; required for Java API
	 */
	X9_31usingAES256( byte[] v, byte[] k, byte[] dt ) 
	throws IllegalArgumentException, SecurityException {
		super(false);
		SecretKey tempKey = null;
		
		// Lengths are checked inside the try so that the finally block wipes v and k even when
		// validation fails.
		try{
			if ( v == null || v.length != 16 )
				throw new IllegalArgumentException("'v' must contain exactly 16 bytes of data");
			if ( k == null || k.length != 32 )
				throw new IllegalArgumentException("'k' must contain exactly 32 bytes of data");
			if ( dt == null || dt.length != 16 )
				throw new IllegalArgumentException("'dt' must contain exactly 16 bytes of data");

			// V is copied, so wiping the caller's v in the finally block does not clear the
			// generator's state.
			CryptoUtils.arraycopy( v, 0, seedV, 0, 16 );
			try {
				// ECB with no padding maps one 16-byte block to one 16-byte block, matching
				// getBlockSize(). A missing "Entrust" provider is reported differently from a
				// missing algorithm or padding.
				this.cipher = Cipher.getInstance("AES/ECB/NoPadding", "Entrust");
			} catch (NoSuchProviderException ex) {
				throw new EntrustProviderMissingException();
			} catch (NoSuchAlgorithmException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			} catch (NoSuchPaddingException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			}
			
			tempKey = new SecretKey(k, "AES");
			
			cipher.init(Cipher.ENCRYPT_MODE, tempKey);
			// DT is stored by reference and is neither copied nor wiped, so later changes to the
			// caller's array are seen by this generator.
			this.dateTime = dt;
		}catch (GeneralSecurityException e) {
			throw new EntrustLogicError(e);
		}
		finally{
			// Runs on success and failure alike: the caller's v and k are zeroed, and the
			// temporary key object's material is destroyed.
			SecureUtils.wipe(v);
			SecureUtils.wipe(k);
			v = null;
			k = null;
			if ( tempKey != null ) {
				tempKey.destroyCriticalData();
				tempKey = null;
			}
		}

	}

	/**
	 * Run the required Known Answer Tests
	 */
	public static void runFipsKat(){
		SecurityEngine.assertCryptoOperationsAllowed();

		// Each test builds its own arrays because the test constructor wipes v and k. Reusing k1
		// in the second test would feed it zeros.
		byte[] k1 = new byte[] {
				-0x5a, -0x6b, 0x06, -0x1c, -0x1b, -0x80, -0x7a, -0x1f,
				-0x47, -0x19, -0x1a, 0x3e, 0x68, -0x38, -0x42, -0x7b,
				0x67, -0x70, 0x58, 0x27, 0x72, -0x23, 0x65, 0x63,
				-0x25, -0x78, -0x12, 0x69, 0x23, -0x1d, -0x73, -0x40 };
		
		byte[] dt1 = new byte[] {
				0x62, -0x58, 0x71, 0x39, -0x55, 0x68, -0x58, 0x6d,
				-0x42, 0x5f, 0x70, 0x52, -0x65, 0x64, -0x2d, 0x17 };
		
		byte[] v1 = new byte[]{
				-0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		X9_31usingAES256 prng1 = new X9_31usingAES256(v1, k1, dt1);
		byte[] res1 = prng1.generate();
		byte[] exp1 = new byte[] {
			-0x66, 0x33, 0x65, -0x34, 0x64, -0x7d, -0x17, -0x3c,
			0x1d, 0x46, -0x45, 0x64, -0x51, 0x33, 0x5f, 0x15 };
		
		// A mismatch does not throw; it puts SecurityEngine into its error state. The remaining
		// vectors are still run.
		if (!CryptoUtils.isEqual(res1, exp1))
			SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
		
		
		byte[] k2 = new byte[] {
				-0x5a, -0x6b, 0x06, -0x1c, -0x1b, -0x80, -0x7a, -0x1f,
				-0x47, -0x19, -0x1a, 0x3e, 0x68, -0x38, -0x42, -0x7b,
				0x67, -0x70, 0x58, 0x27, 0x72, -0x23, 0x65, 0x63,
				-0x25, -0x78, -0x12, 0x69, 0x23, -0x1d, -0x73, -0x40 };
		byte[] dt2 = new byte[] {
			0x62, -0x58, 0x71, 0x39, -0x55, 0x68, -0x58, 0x6d,
			-0x42, 0x5f, 0x70, 0x52, -0x65, 0x64, -0x2d, 0x56 };
		byte[] v2 = new byte[]{
			-0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		X9_31usingAES256 prng2 = new X9_31usingAES256(v2, k2, dt2);
		byte[] res2 = prng2.generate();
		byte[] exp2 = new byte[] {
				-0x2d, -0x70, 0x30, 0x14, 0x67, -0x7b, 0x34, -0x1b,
				0x6d, -0x25, 0x70, 0x70, -0x7e, -0x79, -0x0c, -0x0b };
		
		if (!CryptoUtils.isEqual(res2, exp2))
			SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
		
		
		byte[] k3 = new byte[] {
				-0x5a, -0x6b, 0x06, -0x1c, -0x1b, -0x80, -0x7a, -0x1f,
				-0x47, -0x19, -0x1a, 0x3e, 0x68, -0x38, -0x42, -0x7b,
				0x67, -0x70, 0x58, 0x27, 0x72, -0x23, 0x65, 0x63,
				-0x25, -0x78, -0x12, 0x69, 0x23, -0x1d, -0x73, -0x40 };
		byte[] dt3 = new byte[] {
			0x62, -0x58, 0x71, 0x39, -0x55, 0x68, -0x58, 0x6d,
			-0x42, 0x5f, 0x70, 0x52, -0x65, 0x64, -0x2d, -0x6a };
		byte[] v3 = new byte[]{
			-0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01,
			-0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01 };
		
		X9_31usingAES256 prng3 = new X9_31usingAES256(v3, k3, dt3);
		byte[] res3 = prng3.generate();
		byte[] exp3 = new byte[] {
				-0x70, -0x16, -0x25, -0x78, -0x2a, -0x76, -0x25, 0x55,
				-0x5d, -0x70, -0x50, -0x50, 0x53, 0x3f, -0x35, 0x03 };

		if (!CryptoUtils.isEqual(res3, exp3))
			SecurityEngine.setErrorState("X9_31usingAES256 PRNG Known Answer Test Failed");
	}
	
	/* (non-Javadoc)
	 * @see com.solrator.toolkit.security.crypto.random.X9_31#engineSetSeed(byte[])
	 */
	@Override
	protected final synchronized void engineSetSeed( final byte[] seed ) 
	throws SecurityException {
		SecurityEngine.assertCryptoOperationsAllowed();
		
		// A null or empty seed is ignored and leaves key, V and cipher unchanged.
		if ( seed == null || seed.length == 0 )
		return;

		byte[] topDigest = null;
		try {
			// SHA-384 condenses a seed of any length to exactly 48 bytes, which is the 32 key
			// bytes plus the 16 V bytes. A 1-byte seed and a 1000-byte seed both yield 48 bytes.
			topDigest = AlgorithmID.MessageDigestAlgs.id_sha384.getEntrustMessageDigestInstance().digest(seed);
		} catch (NoSuchAlgorithmException e) {
			throw new EntrustProviderTamperedException("MessageDigest", e);
		}

		//	bitwise XOR topDigest values into keyBytes and seedV in order
		this.keyBytes[0]	^= topDigest[0];
		this.keyBytes[1]	^= topDigest[1];
		this.keyBytes[2]	^= topDigest[2];
		this.keyBytes[3]	^= topDigest[3];
		this.keyBytes[4]	^= topDigest[4];
		this.keyBytes[5]	^= topDigest[5];
		this.keyBytes[6]	^= topDigest[6];
		this.keyBytes[7]	^= topDigest[7];
		this.keyBytes[8]	^= topDigest[8];
		this.keyBytes[9]	^= topDigest[9];
		this.keyBytes[10]	^= topDigest[10];
		this.keyBytes[11]	^= topDigest[11];
		this.keyBytes[12]	^= topDigest[12];
		this.keyBytes[13]	^= topDigest[13];
		this.keyBytes[14]	^= topDigest[14];
		this.keyBytes[15]	^= topDigest[15];
		this.keyBytes[16]	^= topDigest[16];
		this.keyBytes[17]	^= topDigest[17];
		this.keyBytes[18]	^= topDigest[18];
		this.keyBytes[19]	^= topDigest[19];
		this.keyBytes[20]	^= topDigest[20];
		this.keyBytes[21]	^= topDigest[21];
		this.keyBytes[22]	^= topDigest[22];
		this.keyBytes[23]	^= topDigest[23];
		this.keyBytes[24]	^= topDigest[24];
		this.keyBytes[25]	^= topDigest[25];
		this.keyBytes[26]	^= topDigest[26];
		this.keyBytes[27]	^= topDigest[27];
		this.keyBytes[28]	^= topDigest[28];
		this.keyBytes[29]	^= topDigest[29];
		this.keyBytes[30]	^= topDigest[30];
		this.keyBytes[31]	^= topDigest[31];

		// Digest bytes 32 to 47 update V, so all 48 digest bytes are used exactly once.
		this.seedV[0]		^= topDigest[32];
		this.seedV[1]		^= topDigest[33];
		this.seedV[2]		^= topDigest[34];
		this.seedV[3]		^= topDigest[35];
		this.seedV[4]		^= topDigest[36];
		this.seedV[5]		^= topDigest[37];
		this.seedV[6]		^= topDigest[38];
		this.seedV[7]		^= topDigest[39];
		this.seedV[8]		^= topDigest[40];
		this.seedV[9]		^= topDigest[41];
		this.seedV[10]		^= topDigest[42];
		this.seedV[11]		^= topDigest[43];
		this.seedV[12]		^= topDigest[44];
		this.seedV[13]		^= topDigest[45];
		this.seedV[14]		^= topDigest[46];
		this.seedV[15]		^= topDigest[47];
				
		// The digest is wiped as soon as it has been folded into the state, before the new key
		// object is built.
		SecureUtils.wipe(topDigest);
		topDigest = null;
		
		// The cipher keeps the key it was initialised with, so without this re-init output would
		// continue under the old key. keyBytes stays in the field for the next reseed.
		SecretKey theNewKey = new SecretKey(keyBytes, "AES");
		try {
			this.cipher.init(Cipher.ENCRYPT_MODE, theNewKey);
		}catch (GeneralSecurityException e) {
			throw new EntrustLogicError(e);
		}finally{
			// Runs whether or not init succeeds, so the temporary key object never outlives this
			// call.
			theNewKey.destroyCriticalData();
			theNewKey = null;
		}

	}

	/* (non-Javadoc)
	 * @see com.solrator.toolkit.security.crypto.random.X9_31#getBlockSize()
	 */
	@Override
	final int getBlockSize() {
		// 16 bytes is the AES block size and the required length of V and DT, whatever the key
		// length.
		return 16;
	}

	/* (non-Javadoc)
	 * @see com.solrator.toolkit.security.crypto.random.X9_31#xorBlock(byte[], byte[])
	 */
	@Override
	final void xorBlock( byte[] I, byte[] DT ) {

		I[0] 	^= DT[0];
		I[1] 	^= DT[1];
		I[2] 	^= DT[2];
		I[3] 	^= DT[3];
		I[4] 	^= DT[4];
		I[5] 	^= DT[5];
		I[6] 	^= DT[6];
		I[7] 	^= DT[7];
		I[8] 	^= DT[8];
		I[9] 	^= DT[9];
		I[10] 	^= DT[10];
		I[11] 	^= DT[11];
		I[12] 	^= DT[12];
		I[13] 	^= DT[13];
		I[14] 	^= DT[14];
		I[15] 	^= DT[15];
	}

	/**
	 * Initialize the PRNG state from seed data.
	 * Will make a copy of this seed, and will always wipe
	 * the given seed.
	 * @param seed  the seed value
	 * @throws IllegalArgumentException  if the input seed contains
	 * less than 48 bytes
	 * @throws SecurityException  not thrown; required for Java API
	 */
	private void initFromSeed( byte[] seed )
		throws IllegalArgumentException, SecurityException
	{
		SecretKey tempKey = null;

		try{
			// Validation sits inside the try so the finally block wipes the seed even when it is
			// rejected.
			if ( seed == null || seed.length < seedLength )
				throw new IllegalArgumentException("'seed' must contain at least " 
					+ seedLength + " bytes of data");

			try {
				this.cipher = Cipher.getInstance("AES/ECB/NoPadding", "Entrust");
			} catch (NoSuchProviderException ex) {
				throw new EntrustProviderMissingException();
			} catch (NoSuchAlgorithmException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			} catch (NoSuchPaddingException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			}

			//	first 32 bytes of the seed form the key, the next 16 form V
			this.keyBytes = new byte[32];
			// Longer seeds are accepted. With 60 bytes, bytes 0-31 become the key, 32-47 become V,
			// and 48-59 are ignored but still wiped.
			CryptoUtils.arraycopy(seed, 0, keyBytes, 0, 32);
			tempKey = new SecretKey(keyBytes, "AES");
			cipher.init(Cipher.ENCRYPT_MODE, tempKey);
			// V is copied only after the cipher accepts the key.
			CryptoUtils.arraycopy(seed, 32, seedV, 0, 16);

		}catch (GeneralSecurityException e) {
			throw new RuntimeException("Logic Problem: "+e.toString());
		}
		finally{
			// Wipes the caller's seed on every path, including rejection of a short seed.
			SecureUtils.wipe(seed);
			seed = null;
			if ( tempKey != null ) {
				tempKey.destroyCriticalData();
				tempKey = null;
			}
		}
	}	

}
