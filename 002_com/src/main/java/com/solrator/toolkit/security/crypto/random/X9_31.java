package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * This class serves as a base class for PRNGs (Pseudo Random Number Generators) defined in the ANSI X9.31 spec. These
 * PRNGs use a block cipher to encrypt a date/time block together with the seed value <code>v</code> to generate each
 * new random block and the next seed value.
 */
public abstract class X9_31 extends FIPS140_2Compliant
{
	/**
	 * <code>true</code> if the current time is to be used in generating the input block, or <code>false</code> if
	 * the given date/time bytes are used as a repeatable source (for use in Known Answer Tests)
	 */
	private boolean useTimestamp;

	/**
	 * block cipher used in X9.31 PRNG
	 */
	Cipher cipher;

	/**
	 * seed, and resulting seed after each block is generated
	 */
	byte[] v;

	/**
	 * key used for X9.31
	 */
	byte[] key;

	/**
	 * date/time block; filled with the current time only if {@link #useTimestamp} is <code>true</code>
	 */
	byte[] dateTime;

	/**
	 * Create an instance of this class with the given timestamp setting
	 * 
	 * @param useTimestamp
	 *            <code>true</code> if and only if the current time (64-bit millis) should be encrypted as the
	 *            date/time input block to the cipher
	 */
	X9_31( boolean useTimestamp )
	{
		// blockLength is already set by the superclass constructor, so the arrays below get the
		// subclass's block size.
		this.useTimestamp = useTimestamp;

		// the subclass creates the block cipher instance
		dateTime = new byte[blockLength];
		v = new byte[blockLength];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.solrator.toolkit.security.crypto.random.FIPS140_2Compliant#generateBlock()
	 */
	final byte[] generateBlock()
	{
		// if we are not using a timestamp (for testing, repeatable random values), this is just
		// the given bytes, as opposed to the 64-bit date/time
		byte[] ei = dateTime;

		// The millisecond time is written big-endian into bytes 0 to 7, so the block must be at
		// least 8 bytes.
		if( useTimestamp )
		{
			// convert to bytes of java long without using dataoutputstream
			long msNow = System.currentTimeMillis();
			ei[0] = (byte)( msNow >>> 56 );
			ei[1] = (byte)( msNow >>> 48 );
			ei[2] = (byte)( msNow >>> 40 );
			ei[3] = (byte)( msNow >>> 32 );
			ei[4] = (byte)( msNow >>> 24 );
			ei[5] = (byte)( msNow >>> 16 );
			ei[6] = (byte)( msNow >>> 8 );
			ei[7] = (byte)msNow;

			msNow = 0;
		}

		byte[] S = null;
		byte[] R = null;

		try
		{
			// ei refers to the dateTime field, so the wipe below clears that field. With fixed
			// bytes the field stays intact and the output is repeatable.
			S = cipher.doFinal( ei );
			// only the timestamp is wiped here
			if( useTimestamp )
				SecureUtils.wipe( ei );
			ei = null;

			// The steps are S = E(DT), R = E(S xor v), and new v = E(R xor S). v is changed in
			// place, encrypted, and then wiped before it is replaced.
			xorInto( v, S );
			R = cipher.doFinal( v );
			SecureUtils.wipe( v );

			xorInto( S, R );
			// the next seed value
			v = cipher.doFinal( S );
		}
		catch( GeneralSecurityException e )
		{
			throw new RuntimeException( "Logic Problem: " + e.toString() );
		}
		finally
		{
			// these must be wiped from memory
			SecureUtils.wipe( S );
			S = null;
		}

		// R is the caller's random block and is not wiped, while S is.
		return R;
	}

	/**
	 * Performs a block xor, dst[] = dst[] ^ src[], for the length of this block (in bytes)
	 */
	void xorInto( byte[] dst, byte[] src )
	{
		// Only the first blockLength bytes are touched, so both arrays must be at least that long.
		for( int i = 0; i < blockLength; i++ )
		{
			dst[i] ^= src[i];
		}
	}
}
