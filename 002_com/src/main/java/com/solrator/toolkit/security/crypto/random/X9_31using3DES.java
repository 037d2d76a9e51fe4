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
 * This class defines the PRNG (Pseudo-Random Number Generator) in the ANSI X9.31 spec using the block cipher DES3
 * (Triple-DES or 3DES). This PRNG generates 8 bytes (64 bits) at a time using the block cipher DES3, together with the
 * key and initial input block values as a seed.<br>
 * <br>
 * The seed must be at least 32 bytes (256 bits) long, and it is used as follows:<br>
 * <br>
 * bytes 1:24 form the DES3 key<br>
 * bytes 25:32 form the initial input block, v<br>
 * 
 * @see com.solrator.toolkit.security.crypto.random.X9_31
 */
public class X9_31using3DES extends X9_31
{
	/**
	 * minimum length of the seed required to initialize an instance of this generator: a 24-byte DES3 key followed by
	 * the 8-byte initial input block
	 */
	static private final int SEED_LENGTH = 32;

	/* ************************************************************* */

	/**
	 * Create an instance of this class and initialize it with a seed from the seed generator. The current time is used
	 * in generating each input block.
	 * 
	 * @exception SecurityException
	 *                Thrown if the DES3 algorithm is unavailable.
	 */
	public X9_31using3DES() throws SecurityException
	{
		// This generator is seeded from SeedGenerator and timestamped on every block.
		super( true );

		byte[] seed = SeedGenerator.generateSeed();

		try
		{
			initFromSeed( seed );
		}
		catch( IllegalArgumentException e )
		{
			// A short seed here is a failure of the seed generator rather than of the caller, so
			// it is rethrown as a RuntimeException.
			throw new RuntimeException(
					"Logic Error: The seed generator did not provide enough initial seed data: " +
							e.toString() );
		}
	}

	/* ************************************************************* */

	/**
	 * Create an instance of this class using the given seed, and initialize the generator with this seed. When the
	 * <code>useTimestamp</code> flag is set to <code>true</code>, the date/time block given to the internal block
	 * cipher is updated to the current time for each block. The seed bytes are used as follows:<br>
	 * <br>
	 * bytes 1:24 form the DES3 key<br>
	 * bytes 25:32 form the initial input block, v<br>
	 * 
	 * @param seed
	 *            the full sequence of bytes to use to initialize this generator, the initial input block, and the key
	 *            for encryption
	 * @param useTimestamp
	 *            <code>true</code> if and only if the current time (64-bit millis) should be encrypted as the
	 *            date/time input block to the cipher
	 * 
	 * @exception IllegalArgumentException
	 *                Thrown if the provided seed is <code>null</code> or shorter than {@link #SEED_LENGTH} (32 bytes)
	 * @exception SecurityException
	 *                Thrown if the DES3 (Triple-DES) algorithm is unavailable.
	 */
	protected X9_31using3DES( byte[] seed, boolean useTimestamp )
			throws IllegalArgumentException, SecurityException
	{
		super( useTimestamp );

		// initFromSeed zeroes the caller's seed array after copying from it.
		initFromSeed( seed );
	}

	/* ************************************************************* */

	/**
	 * Create an instance of this class using the given key, initial input block <code>v</code> and date/time block.
	 * Used to run Known Answer Tests.
	 * <p>
	 * 
	 * @param v
	 *            the initial input block
	 * @param key1
	 *            full sequence of bytes used to form the DES3 key
	 * @param dt
	 *            the date/time block
	 * 
	 * @exception IllegalArgumentException
	 *                Thrown if any of the given values is <code>null</code> or does not have the required length
	 * @exception SecurityException
	 *                Thrown if the DES3 (Triple DES) algorithm is unavailable.
	 */
	X9_31using3DES( byte[] v, byte[] key1, byte[] dt )
			throws IllegalArgumentException, SecurityException
	{
		super( false );

		SecretKey kc = null;

		try
		{

			// These checks sit inside the try so that the finally block still wipes v and key1
			// when a length check fails.
			if( null == v || v.length != 8 )
				throw new IllegalArgumentException( "'v' must contain exactly "
						+ "8 bytes of data" );
			else if( key1 == null || key1.length != 24 )
				throw new IllegalArgumentException( "'k1' must contain exactly "
						+ "24 bytes of data" );
			else if( dt == null || dt.length != 8 )
				throw new IllegalArgumentException( "'dt' must contain exactly "
						+ "8 bytes of data" );

			CryptoUtils.arraycopy( v, 0, this.v, 0, 8 );

			try
			{
				// Only the Entrust provider is accepted for the generator cipher, with no
				// fallback.
				cipher = Cipher.getInstance( "DESede/ECB/NoPadding", "Entrust" );
			}
			catch( GeneralSecurityException e )
			{
				throw new SecurityException( "The Entrust provider is required, but not found; " +
						"Please ensure that Entrust provider is installed: " + e.toString() );
			}

			kc = new SecretKey( key1, "DESede" );
			cipher.init( Cipher.ENCRYPT_MODE, kc );

			// dt is kept by reference. With useTimestamp false it is never overwritten or wiped.
			this.dateTime = dt;
		}
		catch( GeneralSecurityException e )
		{
			throw new RuntimeException( "Logic Problem: " + e.toString() );
		}
		finally
		{
			// The caller's v and key1 arrays are zeroed here, which is why runFipsKat rebuilds
			// key1 for each case.
			SecureUtils.wipe( v );
			SecureUtils.wipe( key1 );

			if( null != kc )
			{
				kc.destroyCriticalData();
				kc = null;
			}
		}
	}

	/* ************************************************************* */

	/**
	 * Run a Known Answer Test to verify that the cryptographic algorithm used by this generator is producing
	 * predictable results based on fixed sample inputs. In the case of invalid results, the error state of the
	 * {@link SecurityEngine} is set.
	 */
	public static void runFipsKat()
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		byte[] result;
		byte[] key1 = new byte[] { 87, 21, -44, -36, 38, -54, 16, -59, -80, 109, 88, 119,
				15, 16, 74, -51, -48, -20, -2, -106, 25, 101, 16, -68 };
		byte[] dt = new byte[] { 7, -63, 70, -53, 112, -102, -67, -102 };
		byte[] v = new byte[] { -128, 0, 0, 0, 0, 0, 0, 0 };
		// Each case uses a fresh generator built from fixed inputs and checks only its first
		// block.
		X9_31using3DES x9_31usingDES = new X9_31using3DES( v, key1, dt );

		// v = 8000000000000000

		byte[] outputValue1 = new byte[] { -71, 70, 86, 30, -60, 42, 33, -127 };

		result = x9_31usingDES.generateBlock();
		// A failed case sets the error state, but the remaining cases still run.
		if( !Arrays.equals( result, outputValue1 ) )
			// set error state in CSP
			SecurityEngine.setErrorState( "X9_31usingDESede PRNG Known Answer " +
					"Test Failed" );

		/* **************************************************************** */

		key1 = new byte[] { 87, 21, -44, -36, 38, -54, 16, -59, -80, 109, 88, 119,
				15, 16, 74, -51, -48, -20, -2, -106, 25, 101, 16, -68 };
		dt = new byte[] { 7, -63, 70, -53, 112, -102, -67, -71 };
		v = new byte[] { -1, -1, -1, -1, 0, 0, 0, 0 };
		x9_31usingDES = new X9_31using3DES( v, key1, dt );

		// v = FFFFFFFF00000000

		byte[] outputValue2 = new byte[] { 72, -84, -23, -84, 6, 25, -86, 27 };

		result = x9_31usingDES.generateBlock();
		if( !Arrays.equals( result, outputValue2 ) )
			// set error state in CSP
			SecurityEngine.setErrorState( "X9_31usingDESede PRNG Known Answer " +
					"Test Failed" );

		/* **************************************************************** */

		key1 = new byte[] { 87, 21, -44, -36, 38, -54, 16, -59, -80, 109, 88, 119,
				15, 16, 74, -51, -48, -20, -2, -106, 25, 101, 16, -68 };
		dt = new byte[] { 7, -63, 70, -53, 112, -102, -67, -39 };
		v = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1 };
		x9_31usingDES = new X9_31using3DES( v, key1, dt );

		// v = FFFFFFFFFFFFFFFF

		byte[] outputValue3 = new byte[] { -34, 127, 56, 22, -119, 123, -52, -58 };

		result = x9_31usingDES.generateBlock();
		if( !Arrays.equals( result, outputValue3 ) )
			// set error state in CSP
			SecurityEngine.setErrorState( "X9_31usingDESede PRNG Known Answer " +
					"Test Failed" );
	}

	/* ************************************************************* */

	protected final synchronized void engineSetSeed( byte[] seed )
			throws SecurityException
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		// A null or empty seed leaves the generator state unchanged.
		if( null != seed && seed.length != 0 )
		{
			// mix the SHA-256 digest of the seed into the key and v

			byte[] sha256 = null;

			try
			{
				sha256 = AlgorithmID.MessageDigestAlgs.id_sha256
						.getEntrustMessageDigestInstance().digest( seed );

			}
			catch( NoSuchAlgorithmException e )
			{
				throw new SecurityException( "The Entrust JCA/JCE cryptographic service " +
						"provider has been tampered with: An implementation for a supported " +
						"message digest algorithm could not be found: " + e.toString() );
			}

			// The 32-byte digest mirrors the seed layout: bytes 0 to 23 go into the key and bytes
			// 24 to 31 into v. XOR mixes the new seed into the existing state rather than
			// replacing it.
			key[0] ^= sha256[0];
			key[1] ^= sha256[1];
			key[2] ^= sha256[2];
			key[3] ^= sha256[3];
			key[4] ^= sha256[4];
			key[5] ^= sha256[5];
			key[6] ^= sha256[6];
			key[7] ^= sha256[7];
			key[8] ^= sha256[8];
			key[9] ^= sha256[9];
			key[10] ^= sha256[10];
			key[11] ^= sha256[11];
			key[12] ^= sha256[12];
			key[13] ^= sha256[13];
			key[14] ^= sha256[14];
			key[15] ^= sha256[15];
			key[16] ^= sha256[16];
			key[17] ^= sha256[17];
			key[18] ^= sha256[18];
			key[19] ^= sha256[19];
			key[20] ^= sha256[20];
			key[21] ^= sha256[21];
			key[22] ^= sha256[22];
			key[23] ^= sha256[23];
			v[0] ^= sha256[24];
			v[1] ^= sha256[25];
			v[2] ^= sha256[26];
			v[3] ^= sha256[27];
			v[4] ^= sha256[28];
			v[5] ^= sha256[29];
			v[6] ^= sha256[30];
			v[7] ^= sha256[31];

			SecureUtils.wipe( sha256 );
			sha256 = null;

			// The cipher must be re-keyed for the changed key to take effect. The changed v is
			// used by the next generateBlock.
			SecretKey kc = new SecretKey( key, "DESede" );
			try
			{
				cipher.init( Cipher.ENCRYPT_MODE, kc );
			}
			catch( GeneralSecurityException e )
			{
				throw new RuntimeException( "Logic Problem: " + e.toString() );
			}
			finally
			{
				kc.destroyCriticalData();
				kc = null;
			}
		}
	}

	/* *************************************************************** */

	final int getBlockLength()
	{
		// the block length of DES3
		return 8;
	}

	// unrolled version of X9_31.xorInto for the 8 byte block length
	final void xorInto( byte[] dst, byte[] src )
	{
		// Both arrays must hold at least 8 bytes, matching getBlockLength.
		dst[0] ^= src[0];
		dst[1] ^= src[1];
		dst[2] ^= src[2];
		dst[3] ^= src[3];
		dst[4] ^= src[4];
		dst[5] ^= src[5];
		dst[6] ^= src[6];
		dst[7] ^= src[7];
		return;
	}

	/* *************************************************************** */

	private void initFromSeed( byte[] seed )
			throws IllegalArgumentException, SecurityException
	{
		SecretKey kc = null;

		try
		{

			// Bytes beyond the first 32 are ignored.
			if( null == seed || seed.length < SEED_LENGTH )
				throw new IllegalArgumentException( "'seed' must contain at least "
						+ "32 bytes of data" );

			try
			{
				cipher = Cipher.getInstance( "DESede/ECB/NoPadding", "Entrust" );
			}
			catch( GeneralSecurityException e )
			{
				throw new SecurityException( "The Entrust provider is required, but not found; " +
						"Please ensure that Entrust provider is installed: " + e.toString() );
			}

			// the first 24 bytes of the seed form the DES3 key
			key = new byte[24];
			// The key field keeps this copy so that engineSetSeed can later mix new seed data into
			// it.
			CryptoUtils.arraycopy( seed, 0, key, 0, 24 );
			kc = new SecretKey( key, "DESede" );

			cipher.init( Cipher.ENCRYPT_MODE, kc );

			// the next 8 bytes of the seed form the initial v
			CryptoUtils.arraycopy( seed, 24, v, 0, 8 );

		}
		catch( GeneralSecurityException e )
		{
			throw new RuntimeException( "Logic Problem: " + e.toString() );
		}
		finally
		{
			// The caller's seed array is zeroed once it has been read.
			SecureUtils.wipe( seed );
			seed = null;

			if( null != kc )
			{
				kc.destroyCriticalData();
				kc = null;
			}
		}
	}
}
