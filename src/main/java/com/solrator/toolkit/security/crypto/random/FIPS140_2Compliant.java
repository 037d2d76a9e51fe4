package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandomSpi;
import java.util.Arrays;

/**
 * This class is the base class for other FIPS-compliant Pseudo Random Number Generator (PRNG) implementations. This
 * class does not actually generate any random data. It implements a continuous random number generator test, verifying
 * that no two consecutive blocks from the derived generator match.
 * 
 * @see java.security.SecureRandomSpi
 */
public abstract class FIPS140_2Compliant extends SecureRandomSpi
{
	// the previous block of data
	private byte[] previousBlock;

	// the offset to start reading from in the previous block
	private int offset;
	// number of bytes in each generated block
	final int blockLength;

	/**
	 * Constructor creating a FIPS-compliant PRNG
	 */
	FIPS140_2Compliant() throws SecurityException
	{
		// getBlockLength runs before subclass fields are initialized, so implementations must
		// return a value that does not depend on instance state.
		blockLength = getOutputSize();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.SecureRandomSpi#engineNextBytes(byte[])
	 */
	protected final synchronized void engineNextBytes( byte[] bits ) throws SecurityException
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		// A null array is ignored. An empty array still causes the first block to be generated on
		// first use.
		if( bits == null )
			return;

		// The first block is marked as fully read, so it is never returned. It serves only as the
		// reference for the continuous test on the next block.
		if( previousBlock == null )
		{
			previousBlock = generateBlock();

			offset = blockLength;
		}

		int inOffset = 0;
		int length = bits.length;

		// number of bytes still available in the previous block
		int readNow = blockLength - offset;

		// Example with 8-byte blocks and 3 bytes left: a 12-byte request takes those 3, then 8
		// from one new block, then 1 from another.
		while( length != 0 )
		{
			if( readNow > 0 )
			{
				if( length <= readNow )
				{
					// can complete the read with the block we have
					CryptoUtils.arraycopy( previousBlock, offset, bits, inOffset, length );
					offset += length;

					// done reading
					break;
				}

				// can't complete the read, so must generate another block, but
				// write out what we have remaining
				CryptoUtils.arraycopy( previousBlock, offset, bits, inOffset, readNow );
				inOffset += readNow;
				length -= readNow;
				offset += readNow;
				readNow -= readNow;
			}

			byte[] oldBlock = previousBlock;
			previousBlock = generateBlock();

			offset = 0;
			readNow = blockLength;

			try
			{
				// make sure that the new block doesn't match the previous one
				if( ( SecurityEngine.isInFIPSMode() || SecurityEngine.getState() == 1 )
						&& Arrays.equals( previousBlock, oldBlock ) )
					SecurityEngine.setErrorState( "RNG Continuous Test Failed" );
			}
			finally
			{
				// The old block is wiped even if setErrorState throws.
				SecureUtils.wipe( oldBlock );
				oldBlock = null;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.security.SecureRandomSpi#engineGenerateSeed(int)
	 */
	protected final synchronized byte[] engineGenerateSeed( int numBytes )
			throws SecurityException, IllegalArgumentException
	{
		SecurityEngine.assertCryptoOperationsAllowed();

		// A request for zero bytes returns an empty array without fetching any seed data.
		if( numBytes < 0 )
			throw new IllegalArgumentException( "'numBytes' cannot be less than zero" );

		int seedOffset = 0;
		int len = 0;
		byte[] seedBlock = null;

		byte[] seed = new byte[numBytes];

		// Example: if seed blocks were 20 bytes, a 50-byte request would copy 20, then 20, then 10
		// from a third block.
		while( numBytes > 0 )
		{
			// get another block of seed data
			seedBlock = SeedGenerator.generateSeed();

			len = seedBlock.length;
			if( len > numBytes )
			{
				// don't need the whole block, so just copy what we need
				CryptoUtils.arraycopy( seedBlock, 0, seed, seedOffset, numBytes );

				break;
			}
			else
			{
				// need the whole block, so fill up space for that block
				CryptoUtils.arraycopy( seedBlock, 0, seed, seedOffset, len );

				seedOffset += len;
				numBytes -= len;
			}
		}

		SecureUtils.wipe( seedBlock );
		seedBlock = null;

		return seed;
	}

	/**
	 * This method is not part of the API, but implemented to ensure that no attempts are made to serialize PRNGs (which
	 * must not export their critical data)
	 * 
	 * @exception SecurityException
	 *                in all cases
	 */
	private final void writeObject( ObjectOutputStream stream )
	{
		// Java serialization looks up this exact private signature. Throwing here stops a
		// generator's state from being written out.
		throw new SecurityException( "FIPS-compliant PRNGs cannot be serialized" );
	}

	/**
	 * This method is not part of the API, but implemented to ensure that no attempts are made de-serialize PRNGs
	 * 
	 * @exception SecurityException
	 *                in all cases
	 */
	private final void readObject( ObjectInputStream stream )
	{
		// Throwing here stops a generator from being rebuilt from a stream.
		throw new SecurityException( "FIPS-compliant PRNGs cannot be de-serialized" );
	}

	/**
	 * This method will generate and return the new block of data for this PRNG
	 */
	abstract byte[] generateBlock();

	/**
	 * This method will return the number of bytes in a block returned by this PRNGs {@link #generateBlock} method
	 */
	abstract int getOutputSize();
}
