/*
 * SHA-3 sponge: input bytes gather in a rate-sized block that is XORed into the 25-lane state and
 * permuted whenever it fills. digest pads the partial block, absorbs it once more, reads the
 * output from the first lanes and resets for reuse.
 */
package com.solrator.toolkit.security.crypto.digest.sha3;

import java.util.Arrays;

/**
 * The SHA-3 sponge (FIPS 202) over the Keccak-f[1600] permutation, for one digest length.
 */
public final class SHA3 implements Cloneable {

    private static final int ROUNDS = 24;

    private final KeccakPermutation permutation = new KeccakPermutation();

    private final int digestLength;

    /** Bytes absorbed per permutation: 200 minus twice the digest length. */
    private final int rate;

    private long[] state = new long[25];

    private byte[] block;

    private int blockOffset;

    /**
     * @param bits the digest length in bits: 224, 256, 384 or 512
     */
    public SHA3(int bits) {
        if (bits != 224 && bits != 256 && bits != 384 && bits != 512) {
            throw new IllegalArgumentException("Unsupported SHA-3 digest length: " + bits);
        }
        digestLength = bits / 8;
        // The rate is what remains after a capacity of 2*digestLength: SHA3-256 has 32-byte
        // output, so 200 - 64 = 136 bytes per block.
        rate = 200 - 2 * digestLength;
        block = new byte[rate];
    }

    public int getDigestLength() {
        return digestLength;
    }

    public void update(byte b) {
        block[blockOffset++] = b;
        // A full block is absorbed at once, so blockOffset stays below rate between calls and
        // digest can pad in place.
        if (blockOffset == rate) {
            absorb();
        }
    }

    public void update(byte[] input, int offset, int len) {
        while (len > 0) {
            int n = Math.min(len, rate - blockOffset);
            System.arraycopy(input, offset, block, blockOffset, n);
            blockOffset += n;
            offset += n;
            len -= n;
            if (blockOffset == rate) {
                absorb();
            }
        }
    }

    /**
     * Pads (SHA-3 domain bits 01, then pad10*1), squeezes the digest and resets.
     */
    public byte[] digest() {
        Arrays.fill(block, blockOffset, rate, (byte) 0);
        // The SHA-3 suffix and the final 1 bit share one byte, 0x86, when only one free byte
        // remains.
        block[blockOffset] ^= 0x06;
        block[rate - 1] ^= (byte) 0x80;
        absorb();
        byte[] out = new byte[digestLength];
        // Lanes are little-endian: output byte i is byte i&7 of lane i>>>3. digestLength never
        // exceeds rate (64 < 72 at most), so one squeeze suffices.
        for (int i = 0; i < digestLength; i++) {
            out[i] = (byte) (state[i >>> 3] >>> (8 * (i & 7)));
        }
        reset();
        return out;
    }

    public void reset() {
        Arrays.fill(state, 0L);
        Arrays.fill(block, (byte) 0);
        blockOffset = 0;
    }

    private void absorb() {
        for (int i = 0; i < rate; i++) {
            state[i >>> 3] ^= (block[i] & 0xFFL) << (8 * (i & 7));
        }
        permutation.apply(state, ROUNDS);
        blockOffset = 0;
    }

    @Override
    public Object clone() {
        try {
            SHA3 copy = (SHA3) super.clone();
            copy.state = state.clone();
            copy.block = block.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
