package com.solrator.toolkit.security.crypto.random;

/**
 * Seeding parameters and initial values for a {@link DRBGusingSHA512}.
 */
class DRBGSeedState {
	 final DRBGusingSHA512 drbg;
	
	boolean predictionResistance;
	
	long reseedInterval;
	
	/**
	 * Copy of the initial V, zero-padded to 111 bytes.
	 */
	byte[] initialV;
	
	/**
	 * Copy of the initial C, zero-padded to 111 bytes.
	 */
	byte[] initialC;

	DRBGSeedState(DRBGusingSHA512 drbg,
			boolean predictionResistance, long reseedInterval, byte[] v, byte[] c) {
		this.drbg = drbg;
		
		this.predictionResistance = predictionResistance;
		this.reseedInterval = reseedInterval;
		
		// v and c are copied, so later caller changes do not affect them. Null or empty input
		// leaves zeros, and input over 111 bytes makes arraycopy throw.
		this.initialV = new byte[DRBGusingSHA512.SEEDLEN_BYTES];
		if ( DRBGusingSHA512.lengthOrZero(v) > 0 )
			System.arraycopy(v, 0, initialV, 0, v.length);
		this.initialC = new byte[DRBGusingSHA512.SEEDLEN_BYTES];
		if ( DRBGusingSHA512.lengthOrZero(c) > 0 )
			System.arraycopy(c, 0, initialC, 0, c.length);
	}
}
