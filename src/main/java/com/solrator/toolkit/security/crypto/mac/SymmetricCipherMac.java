package com.solrator.toolkit.security.crypto.mac;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.spec.MacParameterSpec;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.MacSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;

/**
 * This class implements a Message Authentication Code (MAC) algorithm built using a Symmetric Cipher in CBC mode with
 * an all-zero IV. The MAC is taken from the last encrypted block.
 * 
 * @see javax.crypto.MacSpi
 */
public abstract class SymmetricCipherMac extends MacSpi
{

	/**
	 * This array supplies both the all-zero IV and the zero padding bytes, so the cipher block
	 * size must not exceed its length.
	 */
	static final private byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0 };

	// internal block cipher for this Mac, used for encrypting in CBC mode
	private Cipher cipher;

	// the number of bytes processed since the last reset
	private int bytesProcessed;

	// the underlying Symmetric Cipher's block size
	private int blockSize;

	/**
	 * The output length in bytes. It equals blockSize until a MacParameterSpec sets a shorter
	 * length, and an init without parameters restores it to blockSize.
	 */
	private int macLength;

	// these are used to initialize the cipher, and reset the cipher
	private Key key;

	/**
	 * Kept so that engineReset can restart the CBC chain from the same zero IV.
	 */
	private AlgorithmParameterSpec ivSpec;

	// saved in update, and used as a backup in doFinal
	private byte[] lastOutput;

	/**
	 * Create an instance of the MAC algorithm specified by the given Symmetric Cipher algorithm
	 * 
	 * @exception NoSuchAlgorithmException
	 *                Thrown if the given cipher algorithm is not available
	 */
	protected SymmetricCipherMac( String algorithm ) throws NoSuchAlgorithmException, NoSuchPaddingException
	{
		// setup the cipher as: algorithm/CBC/NoPadding

		String cipherName = algorithm + "/CBC/NoPadding";

		// Providers are tried in order: Entrust, then IAIK, then any installed one. Only the last
		// attempt's exception reaches the caller.
		try
		{
			cipher = Cipher.getInstance( cipherName, "Entrust" );
		}
		catch( GeneralSecurityException e )
		{
			try
			{
				cipher = Cipher.getInstance( cipherName, "IAIK" );
			}
			catch( GeneralSecurityException e2 )
			{
				// fall back to any installed provider
				cipher = Cipher.getInstance( cipherName );
			}
		}

		blockSize = cipher.getBlockSize();
		macLength = blockSize;
	}

	/**
	 * Return the output length of this MAC in bytes
	 */
	protected final int engineGetMacLength()
	{
		// Like every engine method here, this first asks SecurityEngine whether crypto operations
		// are allowed.
		SecurityEngine.assertCryptoOperationsAllowed();

		return macLength;
	}

	/**
	 * Initialize this MAC algorithm with the given parameters
	 * 
	 * @param key
	 *            the MAC key
	 */
	protected final void engineInit( Key key, AlgorithmParameterSpec parameters )
			throws InvalidKeyException, InvalidAlgorithmParameterException
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		if( null == key )
			throw new IllegalArgumentException( "'key' cannot be null" );

		bytesProcessed = 0;
		lastOutput = null;

		this.key = key;
		// Only the first blockSize bytes of ZERO_IV are used, for example 8 for DESede.
		this.ivSpec = new IvParameterSpec( ZERO_IV, 0, blockSize );

		// The cipher is keyed before the spec is checked, so a rejected MacParameterSpec still
		// makes this init throw.
		cipher.init( Cipher.ENCRYPT_MODE, key, ivSpec );

		// Without parameters the full block is returned, which undoes any length set by an earlier
		// init.
		if( null == parameters )
		{
			macLength = blockSize;
		}
		else
		{
			setParameterSpec( parameters );
		}
	}

	/**
	 * Update this MAC algorithm with the given input byte
	 * 
	 * @param input
	 *            the input byte to process
	 */
	protected final void engineUpdate( byte input )
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		// The byte count below includes partial blocks, because CBC update emits only whole blocks
		// and doFinal pads the tail.
		lastOutput = cipher.update( new byte[] { input } );

		++bytesProcessed;
	}

	/**
	 * Update this MAC algorithm with the given input bytes
	 * 
	 * @param input
	 *            the input bytes to process
	 * @param offset
	 *            the index to start reading from the input bytes
	 * @param len
	 *            the number of input bytes after the offset to process
	 */
	protected final void engineUpdate( byte[] input, int offset, int len )
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		// lastOutput keeps the most recent whole blocks, which are needed when doFinal has nothing
		// left to output.
		byte[] output = cipher.update( input, offset, len );
		if( null != output && 0 != output.length )
			lastOutput = output;

		bytesProcessed += len;
	}

	/**
	 * Completes this MAC computation and returns the output to the caller. The MAC cipher is reset, keeping the current
	 * key. Returns a byte array with a length equal to {@link #engineGetMacLength()}.
	 */
	protected final byte[] engineDoFinal()
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		byte[] buffer;

		try
		{
			// Example with an 8-byte block: 13 bytes leave 5, so 3 zero bytes are appended. 16
			// bytes leave 0 and need no padding.
			int leftover = bytesProcessed % blockSize;

			if( 0 == leftover && 0 != bytesProcessed )
			{
				// the input already ends on a block boundary, so nothing is left to pad
				buffer = cipher.doFinal();
			}
			else
			{
				// pad with zero bytes up to the next block boundary; an empty message is padded to one full block
				// of zeros
				buffer = cipher.doFinal( ZERO_IV, 0, blockSize - leftover );
			}
		}
		catch( IllegalBlockSizeException e )
		{
			// the padding above always completes the last block
			throw new RuntimeException(
					"Logic Error: internal padding routine must ensure a proper block size" );
		}
		catch( BadPaddingException e )
		{
			// padding errors can only occur on decryption
			throw new RuntimeException(
					"Logic Error: padding error can only occur on decryption, MACing must only used encryption" );
		}

		// if doFinal returned nothing, use the output of the last update
		int actualLen = buffer.length;
		// An empty result happens when the input ended on a block boundary. The last ciphertext
		// block then sits at the end of lastOutput.
		if( 0 == actualLen )
		{
			buffer = lastOutput;
			actualLen = buffer.length;
		}

		// The reset happens before returning so that the instance can MAC another message under
		// the same key.
		engineReset();

		// A full-length MAC over a single output block is returned as is.
		if( actualLen == macLength )
			return buffer;

		// Example: with an 8-byte block, a 4-byte MAC length and a 16-byte buffer, bytes 8 to 11
		// become the MAC.
		byte[] output = new byte[macLength];

		// the MAC is taken from the start of the last block
		System.arraycopy( buffer, actualLen - blockSize, output, 0, macLength );

		return output;
	}

	/**
	 * Reset this Symmetric Cipher MAC algorithm to process more data. This has the effect of re-initializing the
	 * internal cipher with the current key and IV.
	 */
	protected final void engineReset()
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		// we have already been initialized using these parameters, so no reason
		// for these exceptions to get thrown

		bytesProcessed = 0;
		lastOutput = null;

		try
		{
			// restart the CBC chain so that another message may be processed using the same key
			cipher.init( Cipher.ENCRYPT_MODE, key, ivSpec );
		}
		catch( InvalidKeyException e )
		{
			// the key was already used in a previous initialize call

			throw new RuntimeException( "Logic Error: key should have "
					+ "already been checked for validity in a previous initialize operation" );
		}
		catch( InvalidAlgorithmParameterException e )
		{
			// same as catching the above InvalidKeyException
			throw new RuntimeException( "Logic Error: algorithm parameters should have "
					+ "already been checked for validity in a previous initialize operation" );
		}
	}

	/**
	 * Verify the <code>AlgorithmParameterSpec</code> type and if acceptable, call {@link #setMacLength} with the
	 * contained MAC length.
	 * 
	 * @param algParams
	 *            must be a {@link com.solrator.toolkit.security.spec.MacParameterSpec}
	 */
	void setParameterSpec( AlgorithmParameterSpec algParams ) throws InvalidAlgorithmParameterException
	{
		try
		{
			// A spec of any other type fails the cast and is reported as an
			// InvalidAlgorithmParameterException.
			setMacLength( ( (MacParameterSpec)algParams ).getLength() );
		}
		catch( ClassCastException e )
		{
			throw new InvalidAlgorithmParameterException(
					"Only MacParameterSpec is supported" );
		}
	}

	/**
	 * Checks the validity of a requested MAC length, and if acceptable, sets the internal MAC length to this value.
	 * 
	 * @param bitLength
	 *            the desired MAC length in <b>bits</b>
	 * 
	 * @exception InvalidAlgorithmParameterException
	 *                Thrown if the requested MAC length is not a multiple of 8 bits, is less than 16 bits, or is larger
	 *                than the block size of the underlying Symmetric Cipher
	 */
	final void setMacLength( int bitLength ) throws InvalidAlgorithmParameterException
	{
		// resulting mac must be multiple of 8 bits (byte oriented)
		// minimum mac length must be 16 bits
		// can't have mac length larger than an underlying Symmetric Cipher block

		if( 0 != bitLength % 8 )
			throw new InvalidAlgorithmParameterException(
					"MAC length must be a mutlitple of 8 bits (byte oriented)" );

		// convert mac length to bytes from here onwards
		int byteLength = bitLength / 8;

		// Example: with DESede's 8-byte block, the valid lengths are 16, 24, up to 64 bits, that
		// is 2 to 8 bytes.
		if( byteLength < 2 )
			throw new InvalidAlgorithmParameterException(
					"MAC length must be at least 16 bits" );

		if( byteLength > blockSize )
			throw new InvalidAlgorithmParameterException(
					"MAC length cannot be larger than the underlying Symmetric Cipher block "
							+ "size, " + ( blockSize << 3 ) + " bits" );

		// The new length applies from the next doFinal. engineReset keeps it.
		macLength = byteLength;
	}
}
