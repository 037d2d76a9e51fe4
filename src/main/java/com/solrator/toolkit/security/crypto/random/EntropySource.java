package com.solrator.toolkit.security.crypto.random;

/**
 * A source of entropy input for the DRBG.
 */
interface EntropySource {

    /**
     * Returns bytes carrying at least the given number of bits of entropy; throws
     * SecurityException when that much cannot be gathered.
     */
    byte[] getEntropy(int entropyBits) throws SecurityException;
}
