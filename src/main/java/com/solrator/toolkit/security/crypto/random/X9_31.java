package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * ANSI X9.31 (appendix A.2.4) PRNG over a block cipher in ECB mode:
 * I = E(DT), R = E(I ^ V), V = E(R ^ I); R is the output block.
 */
public abstract class X9_31 extends FIPS140_2Compliant {

    /**
     * When true, DT is the current time for every block and is wiped after use; when false, DT is
     * the fixed value the subclass set (known-answer tests).
     */
    private final boolean useTimestamp;

    /** The block cipher E, keyed by the subclass. */
    Cipher cipher;

    /** The key K, kept for reseeding. */
    byte[] keyBytes;

    /** The seed vector V. */
    byte[] seedV;

    /** The date/time vector DT. */
    byte[] dateTime;

    X9_31(boolean useTimestamp) {
        this.useTimestamp = useTimestamp;
        seedV = new byte[getBlockSize()];
        dateTime = new byte[getBlockSize()];
    }

    /** The cipher block size: the length of V, DT and each output block. */
    abstract int getBlockSize();

    /** I ^= DT over one block. */
    abstract void xorBlock(byte[] I, byte[] DT);

    @Override
    final int getOutputSize() {
        return getBlockSize();
    }

    @Override
    final byte[] generateBlock() {
        return generate();
    }

    /**
     * One iteration of the generator.
     */
    final synchronized byte[] generate() {
        byte[] dt = dateTime;
        if (useTimestamp) {
            dt = new byte[getBlockSize()];
            long millis = System.currentTimeMillis();
            long nanos = System.nanoTime();
            for (int i = 0; i < dt.length; i++) {
                dt[i] = (byte) ((i < 8 ? millis : nanos) >>> (8 * (7 - (i & 7))));
            }
        }
        byte[] i = null;
        byte[] t = null;
        try {
            i = cipher.doFinal(dt);
            t = seedV.clone();
            xorBlock(t, i);
            byte[] r = cipher.doFinal(t);
            SecureUtils.wipe(t);
            t = r.clone();
            xorBlock(t, i);
            byte[] v = cipher.doFinal(t);
            System.arraycopy(v, 0, seedV, 0, seedV.length);
            SecureUtils.wipe(v);
            return r;
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Logic Problem: " + e.toString());
        } finally {
            SecureUtils.wipe(i);
            SecureUtils.wipe(t);
            if (useTimestamp) {
                SecureUtils.wipe(dt);
            }
        }
    }
}
