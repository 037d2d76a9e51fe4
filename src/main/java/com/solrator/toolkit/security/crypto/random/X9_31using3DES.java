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
 * An ANSI X9.31 PRNG using Triple DES (DESede) with a 24-byte key.
 * 
 * Internal Notation	X9.31	Description
 * seedV    		V		the vector V of block size
 * dateTime			DT		Date/Time value DT of block size
 * keyBytes			K		Triple DES Key
 * cipher			EDE		the triple DES encryption engine
 */
public class X9_31using3DES extends X9_31 {

	private static final long serialVersionUID = 0L;

	/**
	 * The number of seed bytes required: 24 bytes for the Triple-DES key
	 * plus 8 bytes for V.
	 */
	private static final int seedLength = 32;
	
	/**
	 * Creates a New instance of X9_31using3DES.
	 * Uses {@link SeedGenerator} for initial seeding.
	 * @throws SecurityException  not thrown; require Java API
	 */
	public X9_31using3DES() throws SecurityException {
		// The seed array is owned here and is wiped by initFromSeed on every path, so no copy of
		// it outlives construction.
		super(true);
		final byte[] seed = SeedGenerator.generateSeed();
		try{
			initFromSeed(seed);
		}catch (IllegalArgumentException e) {
			// initFromSeed throws IllegalArgumentException only for a null or under-32-byte seed.
			// Here that means the generator itself came up short, so it is reported as an internal
			// logic error, not a caller mistake.
			throw new EntrustLogicError("The seed generator did not provide enough initial seed data", e);
		}		
	}

	/**
	 * Creates a New instance of X9_31using3DES with the given seed of
	 * at least 32 bytes.  Will make a copy of this seed, and will wipe
	 * the given seed.
	 * @param seed  the seed value
	 * @param useTimestamp  passed on to the superclass constructor
	 * @throws IllegalArgumentException  if the input seed contains
	 * less than 32 bytes
	 * @throws SecurityException  not thrown; require Java API
	 */
	protected X9_31using3DES( byte[] seed, boolean useTimestamp )
		throws IllegalArgumentException, SecurityException
	{
		super(useTimestamp);
		initFromSeed(seed);		
	}
	
	/**
	 * Creates a New instance of X9_31using3DES with the given
	 * triple-DES key and Date/Time value (DT).
	 * Used only for testing to bypass seeding and set all three
	 * inputs (DT, V, K) explicitly.
	 * V is copied; V and the key are wiped by this constructor,
	 * and DT is kept as given.
	 *
	 * @param v  the initial value of the vector V
	 * @param k  the key value
	 * @param dt  the Date/Time value (DT)
	 * @throws IllegalArgumentException  if the input arrays do not contain
	 * exactly the correct lengths
	 * @throws SecurityException  not thrown; required by Java API
	 */
	X9_31using3DES( byte[] v, byte[] k, byte[] dt )
		throws IllegalArgumentException, SecurityException
	{
		super(false);
		SecretKey tempKey = null;
		
		// Lengths are checked inside the try so that the finally block wipes v and k even when
		// validation fails.
		try{
			if ( v == null || v.length != 8 )
				throw new IllegalArgumentException("'v' must contain exactly 8 bytes of data");
			if ( k == null || k.length != 24 )
				throw new IllegalArgumentException("'k1' must contain exactly 24 bytes of data");
			
			if ( dt == null || dt.length != 8 )
				throw new IllegalArgumentException("'dt' must contain exactly 8 bytes of data");
			
			// V is copied, so wiping the caller's v in the finally block does not clear the
			// generator's state.
			CryptoUtils.arraycopy( v, 0, seedV, 0, 8);	
			try {
				// ECB with no padding maps one 8-byte block to one 8-byte block, matching
				// getBlockSize(). A missing "Entrust" provider is reported differently from a
				// missing algorithm or padding.
				this.cipher = Cipher.getInstance("DESede/ECB/NoPadding", "Entrust");
			} catch (NoSuchProviderException e) {
				throw new EntrustProviderMissingException();
			} catch (NoSuchAlgorithmException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			} catch (NoSuchPaddingException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			}
			tempKey = new SecretKey(k, "DESede");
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
				0x52, 0x79, -0x30, -0x62, 0x1f, -0x6f, 0x58, -0x30,
				-0x59, 0x4f, 0x5d, 0x19, 0x6d, 0x40, 0x04, -0x1a,
				-0x71, -0x1a, -0x50, -0x3e, 0x70, 0x2c, 0x57, -0x59 };
		byte[] dt1 = new byte[] {
				0x07, -0x3f, 0x46, -0x35, 0x70, -0x66, -0x43, -0x66 };
		byte[] v1 = new byte[]{
				-0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
		
		X9_31using3DES prng1 = new X9_31using3DES(v1, k1, dt1);
		byte[] res1 = prng1.generate();
		byte[] exp1 = new byte[] {
			-0x47, 0x46, 0x56, 0x1e, -0x3c, 0x2a, 0x21, -0x7f };
					
		// A mismatch does not throw; it puts SecurityEngine into its error state. The remaining
		// vectors are still run.
		if (!CryptoUtils.isEqual(res1, exp1))
			SecurityEngine.setErrorState("X9_31usingDESede PRNG Known Answer Test Failed");
		
		
		byte[] k2 = new byte[] {
				0x52, 0x79, -0x30, -0x62, 0x1f, -0x6f, 0x58, -0x30,
				-0x59, 0x4f, 0x5d, 0x19, 0x6d, 0x40, 0x04, -0x1a,
				-0x71, -0x1a, -0x50, -0x3e, 0x70, 0x2c, 0x57, -0x59 };
		byte[] dt2 = new byte[] {
			0x07, -0x3f, 0x46, -0x35, 0x70, -0x66, -0x43, -0x47 };
		byte[] v2 = new byte[]{
			-0x01, -0x01, -0x01, -0x01, 0x00, 0x00, 0x00, 0x00 };
		
		X9_31using3DES prng2 = new X9_31using3DES(v2, k2, dt2);
		byte[] res2 = prng2.generate();
		byte[] exp2 = new byte[] {
				0x48, -0x54, -0x17, -0x54, 0x06, 0x19, -0x56, 0x1b };
		
		if (!CryptoUtils.isEqual(res2, exp2))
			SecurityEngine.setErrorState("X9_31usingDESede PRNG Known Answer Test Failed");
		
		
		byte[] k3 = new byte[] {
				0x52, 0x79, -0x30, -0x62, 0x1f, -0x6f, 0x58, -0x30,
				-0x59, 0x4f, 0x5d, 0x19, 0x6d, 0x40, 0x04, -0x1a,
				-0x71, -0x1a, -0x50, -0x3e, 0x70, 0x2c, 0x57, -0x59 };
		byte[] dt3 = new byte[] {
			0x07, -0x3f, 0x46, -0x35, 0x70, -0x66, -0x43, -0x27 };
		byte[] v3 = new byte[]{
			-0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01, -0x01 };

		X9_31using3DES prng3 = new X9_31using3DES(v3, k3, dt3);
		byte[] res3 = prng3.generate();
		byte[] exp3 = new byte[] {
				-0x22, 0x7f, 0x38, 0x16, -0x77, 0x7b, -0x34, -0x3a };
		
		if (!CryptoUtils.isEqual(res3, exp3))
			SecurityEngine.setErrorState("X9_31usingDESede PRNG Known Answer Test Failed");
	}
	
	/* (non-Javadoc)
	 * @see com.solrator.toolkit.security.crypto.random.X9_31#engineSetSeed(byte[])
	 */
	@Override
	protected final synchronized void engineSetSeed( final byte[] seed )
	throws SecurityException
	{
		SecurityEngine.assertCryptoOperationsAllowed();
		
		// A null or empty seed is ignored and leaves key, V and cipher unchanged.
		if ( seed == null || seed.length == 0 )
			return;
		
		byte[] topDigest = null;
		try {
			// SHA-256 condenses a seed of any length to exactly 32 bytes, which is the 24 key
			// bytes plus the 8 V bytes. A 1-byte seed and a 1000-byte seed both yield 32 bytes.
			topDigest = AlgorithmID.MessageDigestAlgs.id_sha256.getEntrustMessageDigestInstance().digest(seed);
		} catch (NoSuchAlgorithmException e) {
			throw new EntrustProviderTamperedException("MessageDigest", e);
		}
		
		//	bitwise XOR topDigest values into keyBytes and seedV in order
		//	and re-initialise the cipher after modifying keyBytes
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

		// Digest bytes 24 to 31 update V, so all 32 digest bytes are used exactly once.
		this.seedV[0]		^= topDigest[24];
		this.seedV[1]		^= topDigest[25];
		this.seedV[2]		^= topDigest[26];
		this.seedV[3]		^= topDigest[27];
		this.seedV[4]		^= topDigest[28];
		this.seedV[5]		^= topDigest[29];
		this.seedV[6]		^= topDigest[30];
		this.seedV[7]		^= topDigest[31];
				
		// The digest is wiped as soon as it has been folded into the state, before the new key
		// object is built.
		SecureUtils.wipe(topDigest);
		topDigest = null;
		
		// The cipher keeps the key it was initialised with, so without this re-init output would
		// continue under the old key. keyBytes stays in the field for the next reseed.
		SecretKey theNewKey = new SecretKey(keyBytes, "DESede");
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
		// 8 bytes is the DES block size and the required length of V and DT.
		return 8;
	}
	
	/* (non-Javadoc)
	 * @see com.solrator.toolkit.security.crypto.random.X9_31#xorBlock(byte[], byte[])
	 */
	@Override
	final void xorBlock( byte[] I, byte[] DT ) {
		I[0] ^= DT[0];
		I[1] ^= DT[1];
		I[2] ^= DT[2];
		I[3] ^= DT[3];
		I[4] ^= DT[4];
		I[5] ^= DT[5];
		I[6] ^= DT[6];
		I[7] ^= DT[7];
	}

	/**
	 * Initialize the PRNG state from seed data.
	 * Will make a copy of this seed, and will always wipe
	 * the given seed.
	 * @param seed  the seed value
	 * @throws IllegalArgumentException  if the input seed contains
	 * less than 32 bytes
	 * @throws SecurityException  not thrown; require Java API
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
				this.cipher = Cipher.getInstance("DESede/ECB/NoPadding", "Entrust");
			} catch (NoSuchProviderException e) {
				throw new EntrustProviderMissingException();
			} catch (NoSuchAlgorithmException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			} catch (NoSuchPaddingException e) {
				throw new EntrustProviderTamperedException("Cipher", e);
			}
			
			//	first 24 bytes of the seed form the key, the next 8 form V
			this.keyBytes = new byte[24];
			// Longer seeds are accepted. With 40 bytes, bytes 0-23 become the key, 24-31 become V,
			// and 32-39 are ignored but still wiped.
			CryptoUtils.arraycopy( seed, 0, keyBytes, 0, 24 );
			tempKey = new SecretKey( keyBytes, "DESede" );
			cipher.init(Cipher.ENCRYPT_MODE, tempKey);
			// V is copied only after the cipher accepts the key.
			CryptoUtils.arraycopy( seed, 24, seedV, 0, 8 );
			
		}catch (GeneralSecurityException e) {
			throw new EntrustLogicError(e);
		}
		finally{
			//	we need to wipe the seed here in case of exception
			SecureUtils.wipe( seed );
			seed = null;
			if ( tempKey != null ) {
				tempKey.destroyCriticalData();
				tempKey = null;
			}
		}
	}

}
