package com.solrator.toolkit.security.crypto.random;

import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public abstract class X9_31 extends FIPS140_2Compliant {

    private boolean useTimestamp;
    Cipher cipher;
    byte[] v;
    byte[] key;
    byte[] dateTime;

    X9_31(boolean useTimestamp) {
        this.useTimestamp = useTimestamp;

        dateTime = new byte[blockSize]; // replaced by the current time on each request, if timestamps are used
        v = new byte[blockSize];
    }

    final byte[] nextBlock() {
        byte[] intermediate = null;
        byte[] output = null;

        try {
            if (useTimestamp) {
                long timestamp = System.currentTimeMillis();
                // The millisecond clock is written big-endian into the first 8 bytes; any further
                // bytes of the block keep their previous contents.
                dateTime[0] = (byte) (timestamp >>> 56); // most significant byte.
                dateTime[1] = (byte) (timestamp >>> 48);
                dateTime[2] = (byte) (timestamp >>> 40);
                dateTime[3] = (byte) (timestamp >>> 32);
                dateTime[4] = (byte) (timestamp >>> 24);
                dateTime[5] = (byte) (timestamp >>> 16);
                dateTime[6] = (byte) (timestamp >>> 8);
                dateTime[7] = (byte) (timestamp);
                timestamp = 0;
            }

            // first encryption
            intermediate = cipher.doFinal(dateTime);

            if (useTimestamp) {
                SecureUtils.wipe(dateTime);
            }

            // xor with V and encrypt again
            xor(v, intermediate);
            output = cipher.doFinal(v);
            SecureUtils.wipe(v);

            // xor with output and encrypt to get the new V
            xor(intermediate, output);
            v = cipher.doFinal(intermediate);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(new StringBuffer().append("Logic Problem: ").append(e.toString()).toString());
        } finally {
            SecureUtils.wipe(intermediate);
            intermediate = null;
        }

        return output;
    }

    /**
     * Overwrites addDest in place with the byte-wise XOR over the first blockSize bytes.
     */
    void xor(byte[] addDest, byte[] addThis) {
        for (int i = 0; i < blockSize; i++) {
            addDest[i] = (byte) (addDest[i] ^ addThis[i]);
        }
    }
}
