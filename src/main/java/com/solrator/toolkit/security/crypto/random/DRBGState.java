package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.SecureUtils;

/**
 * The internal working state of a {@link DRBGusingSHA512}.
 */
class DRBGState {

	final DRBGusingSHA512 drbg;
	
	/**
	 * Primary status value; 0x0C when the state is usable.
	 */
	char primaryStatus;
	
	/**
	 * Secondary status value; 0x0C when the state is usable.
	 */
	char secondaryStatus;
	
	/**
	 * The source of entropy input.
	 */
	EntropySource entropySource;
	
	/**
	 * Number of generate requests since the last reseed.
	 */
	int reseedCounter;
	
	/**
	 * Whether a reseed is required.
	 */
	boolean reseedRequired;
	
	/**
	 * Number of bytes generated.
	 */
	long bytesGenerated;
	
	/**
	 * The internal value V (111 bytes).
	 */
	byte[] internalV;
  	
	/**
  	 * The internal value C (111 bytes).
  	 */
	byte[] internalC;
	
	/**
	 * Create an empty inner state, ready to be initialized using a seed.
	 * @param drbg the DRBG using this inner state
	 */
	DRBGState(DRBGusingSHA512 drbg) {
		this.drbg = drbg;
		// V and C are allocated once at 111 bytes and reused; reset wipes them in place rather
		// than replacing them.
		this.internalV = new byte[DRBGusingSHA512.SEEDLEN_BYTES];
		this.internalC = new byte[DRBGusingSHA512.SEEDLEN_BYTES];
	}
	
	/**
	 * Reset all values in the state to default and 0, wiping V and C.
	 */
	synchronized void reset() {
		// Clearing both status values makes checkState return -5 until both are set back to 0x0C.
		primaryStatus = 0x00;
		reseedCounter = 0x00;
		reseedRequired = false;
		this.bytesGenerated = 0;
		SecureUtils.wipe(internalV);
		SecureUtils.wipe(internalC);
		secondaryStatus = 0x00;
	}
	
	/**
	 * Check the current state to see whether it is valid.
	 * @return 0 if this state is usable, and -5 if it is not.
	 */
	synchronized int checkState() {
		// Both status values must equal 0x0C; either one alone is not enough.
		if ( (this.primaryStatus == 0x0C)
			&& (this.secondaryStatus == 0x0C) )
			return 0;
		return -5;
	}
}
