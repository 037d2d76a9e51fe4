/*
 * Base for block-based random generators. A subclass supplies nextBlock and getBlockSize, and
 * engineNextBytes hands out each block's bytes in order, spanning as many blocks as a request
 * needs. Every new block is compared with the one before it, and in FIPS mode or engine state 1 an
 * equal pair puts the engine in an error state; the replaced block is then wiped. Seeds come from
 * SeedGenerator instead, and serialization is refused both ways.
 */
package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandomSpi;
import java.util.Arrays;

public abstract class FIPS140_2Compliant extends SecureRandomSpi {

    /**
     * Current block and the position of its next unused byte; bytes before blockOffset have
     * already been handed out.
     */
    private byte[] block;
    private int blockOffset;
    /**
     * Set during this class's field initialisation, before any subclass constructor body runs, so
     * getBlockSize must not depend on subclass fields.
     */
    final int blockSize = getBlockSize();

    FIPS140_2Compliant() throws SecurityException {
        // nothing to do
    }

    protected synchronized final void engineNextBytes(byte[] data) throws SecurityException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (data == null) {
            return;
        }
        // The first block is marked fully used, so it is never returned; it only serves as the
        // previous block for the continuous test.
        if (block == null) {
            block = nextBlock();
            blockOffset = blockSize;
        }

        int resultOffset = 0;
        int remaining = data.length;

        // Example with 8-byte blocks, offset 5 and a 10-byte request: 3 bytes come from this
        // block, a new block is made, 7 bytes come from it and the offset ends at 7.
        int available = blockSize - blockOffset;

        while (remaining != 0) {
            if (available > 0) {
                if (remaining <= available) {
                    // remaining data fits in block
                    CryptoUtils.arraycopy(block, blockOffset, data, resultOffset, remaining);
                    blockOffset += remaining;
                    break; // while loop
                } else {
                    // remaining data spans block (and maybe more)
                    CryptoUtils.arraycopy(block, blockOffset, data, resultOffset, available);
                    resultOffset += available;
                    remaining -= available;
                    blockOffset += available;
                    available -= available;
                }
            }

            // generate next block, reset offset, and continue while
            // loop
            byte[] prevBlock = block;
            block = nextBlock();
            blockOffset = 0;
            available = blockSize;

            try {
                // continuous test: two consecutive blocks must differ
                if (SecurityEngine.isInFIPSMode() || (SecurityEngine.getState() == 1)) {
                    if (Arrays.equals(block, prevBlock)) {
                        SecurityEngine.setErrorState("RNG Continuous Test Failed");
                    }
                }
            } finally {
                // The replaced block is wiped whether or not the comparison sets an error.
                SecureUtils.wipe(prevBlock);
            }
        }
    }

    /**
     * Negative counts are rejected; zero returns an empty array without calling the seed
     * generator.
     */
    protected synchronized final byte[] engineGenerateSeed(int numBytes) throws SecurityException, IllegalArgumentException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (numBytes < 0) {
            throw new IllegalArgumentException("'numBytes' cannot be less than zero");
        }

        byte[] result = new byte[numBytes];
        int begin = 0; // index to copy
        byte[] seed = null;
        int toCopy = 0;

        // Seeds are concatenated in generation order; a seed longer than what is still needed is
        // cut off, and one that exactly fills the rest goes through the else branch, bringing
        // numBytes to zero.
        while (numBytes > 0) {
            seed = SeedGenerator.generateSeed();
            toCopy = seed.length;

            if (toCopy > numBytes) // enough bytes to complete 'result'  array.
            {
                CryptoUtils.arraycopy(seed, 0, result, begin, numBytes);
                break; // while loop
            } else // this batch of bytes from generator is just part of result array
            {
                CryptoUtils.arraycopy(seed, 0, result, begin, toCopy);
                begin += toCopy;
                numBytes = numBytes - toCopy;
            }
        }
        SecureUtils.wipe(seed);
        seed = null;
        return result;
    }

    /**
     * These private serialization hooks make any attempt to write or read an instance fail with a
     * SecurityException.
     */
    private final void writeObject(ObjectOutputStream out) {
        throw new SecurityException("FIPS-compliant PRNGs cannot be serialized");
    }

    private final void readObject(ObjectInputStream in) {
        throw new SecurityException("FIPS-compliant PRNGs cannot be de-serialized");
    }

    /**
     * Must return a new array of getBlockSize bytes on each call, because the caller compares it
     * with the previous block and then wipes that previous array.
     */
    abstract byte[] nextBlock();

    abstract int getBlockSize();
}
