package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.ByteArray;

import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A data class for accumulating seed information
 * and used when seeding a pseudo-random number generator.
 * <p>Seed information could be collected from multiple sources
 * simultaneously. This class synchronizes operations on internal containers.
 */
abstract class SeedAccumulator
implements Runnable {

	/**
	 * A list of pending seeds; used to allow seeds to be collected by
	 * multiple concurrent threads and then <em>digested</em> by a single
	 * thread.  All elements contained in this list must be byte arrays.
	 */
	private List pendingSeeds = new LinkedList();

	/**
	 * The total number of bytes added through {@link #addSeed(byte[], int)}.
	 */
	private int totalLength;

	/**
	 * Add a seed to the list of currently pending seeds.
	 * Threads may call this method simultaneously because access to the
	 * list of pending seeds is synchronized.
	 * @param thisSeed the seed to be added
	 * @param thisLength the number of bytes to add to the total length
	 */
	void addSeed( byte[] thisSeed, int thisLength ) {
		// Every access to the list locks on the list itself, so additions and reads from different
		// threads do not interleave.
		synchronized ( pendingSeeds ) {
			pendingSeeds.add( thisSeed );
			// The total grows by thisLength as passed, not by thisSeed.length. A null seed is kept
			// in the list but skipped when read.
			totalLength += thisLength;
		}
	}
	

	/**
	 * Add a seed in String format to the list of currently pending seeds.
	 * Threads may call this method simultaneously because access to the
	 * list of pending seeds is synchronized.
	 * @param thisSeed the seed to be added
	 */
	void addSeedText( String thisSeed ) {
		synchronized ( pendingSeeds ) {
			// A null string is dropped; the bytes come from the platform default charset.
			if ( thisSeed != null )
				pendingSeeds.add( thisSeed.getBytes() );
		}
	}
	
	/**
	 * Digest all pending seeds into the incoming {@link MessageDigest},
	 * e.g. prior to initial seeding of a PRNG.  This method digests
	 * the individual seeds, in order to avoid copying
	 * of seed data into a single buffer.
	 * @param md the message digest for all of the accumulated seed data
	 * @return the total number of bytes recorded for the list of seeds
	 */
	int digestSeeds( MessageDigest md )
	{
		synchronized ( pendingSeeds ) {
			// Seeds are digested in insertion order and stay in the list, so a second call digests
			// them again.
			Iterator pendingIterator = pendingSeeds.iterator();

			while ( pendingIterator.hasNext() ) {
				final byte[] thisPendingSeed = (byte[]) pendingIterator.next();
				if ( thisPendingSeed == null )
					continue;
				SeedGenerator.updateWithBytes( md, thisPendingSeed );
			}

			return totalLength;
		}
	}

	/**
	 * Collect all pending seeds into a single byte array.
	 * This method copies the individual seeds into a newly
	 * allocated byte array, resulting in a greater likelihood
	 * of the data leaking through GC.
	 * @return a byte array containing all accumulate seed data
	 */
	byte[] getSeedBytes()
	{
		// Seeds are concatenated in insertion order into a new array the caller owns; the pending
		// list is left as it was.
		ByteArray result = new ByteArray();
		synchronized ( pendingSeeds ) {
			Iterator pendingIterator = pendingSeeds.iterator();

			while ( pendingIterator.hasNext() ) {
				final byte[] thisPendingSeed = (byte[]) pendingIterator.next();
				if ( thisPendingSeed == null )
					continue;
				result.append( thisPendingSeed );
			}

			return result.getArray();
		}
	}
}
