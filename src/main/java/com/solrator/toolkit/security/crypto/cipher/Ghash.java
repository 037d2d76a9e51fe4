package com.solrator.toolkit.security.crypto.cipher;

import org.bouncycastle.crypto.modes.gcm.GCMMultiplier;
import org.bouncycastle.crypto.modes.gcm.Tables4kGCMMultiplier;

/**
 * GHASH of GCM (SP 800-38D): Y = (Y ^ X) * H in GF(2^128), one 16-byte block at a time.
 */
final class Ghash
{
    private final byte[] y = new byte[16];

    private GCMMultiplier multiplier;

    /**
     * Keys the hash with the subkey H and clears the accumulator.
     */
    void init(byte[] h)
    {
        multiplier = new Tables4kGCMMultiplier();
        multiplier.init(h.clone());
        java.util.Arrays.fill(y, (byte) 0);
    }

    /**
     * Hashes the 16 bytes at offset.
     */
    void update(byte[] block, int offset)
    {
        for (int i = 0; i < 16; i++)
        {
            y[i] ^= block[offset + i];
        }
        multiplier.multiplyH(y);
    }

    /**
     * Hashes the last block, writes the 16-byte result to out and clears the accumulator for the
     * next use with the same H.
     */
    void finish(byte[] block, int offset, byte[] out)
    {
        update(block, offset);
        System.arraycopy(y, 0, out, 0, 16);
        java.util.Arrays.fill(y, (byte) 0);
    }
}
