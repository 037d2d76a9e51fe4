/*
 * Gives a DRBGusingSHA512 entropy as a zero-filled byte array and records that entropy was asked
 * for; a failing flag makes it throw instead, so callers can check whether and how the generator
 * draws entropy.
 */
package com.solrator.toolkit.security.crypto.random;

class DrbgEntropySource implements EntropySource {
    final DRBGusingSHA512 generator;
    private boolean entropyRequested;
    private boolean failing;

    DrbgEntropySource(DRBGusingSHA512 drbg) {
        this.generator = drbg;
        this.entropyRequested = false;
        this.failing = false;
    }

// javadoc inherited
    public byte[] getEntropy(int strengthBits) throws SecurityException {
        // Set before the failing check, so a request that throws still counts as requested.
        this.entropyRequested = true;
        if (failing) {
            throw new SecurityException("The DRBG could not generate any entropy");
        }

        // Rounds bits up to whole bytes: 256 bits gives 32 bytes and 257 gives 33.
        int strengthBytes = (strengthBits+7) >>> 3;
        byte[] outBytes = new byte[strengthBytes];      // return an all-zero byte array

        return outBytes;
    }

    boolean getEntropyRequested() {
        return entropyRequested;
    }

    void setEntropyRequested(boolean entropyRequested) {
        this.entropyRequested = entropyRequested;
    }

    void setFailing(boolean failing) {
        this.failing = failing;
    }
}
