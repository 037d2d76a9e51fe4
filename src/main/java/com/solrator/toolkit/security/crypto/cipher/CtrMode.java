/*
 * Runs CTR mode over 16-byte blocks. init stores the cipher and copies the first 16 IV bytes into
 * the counter. processBlock encrypts the counter into keystream, XORs 16 data bytes and then
 * increments the counter, while processPartialBlock handles a short block. init must come first,
 * since the other methods use cipher and a null cipher would throw.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.SecureUtils;

final class CtrMode {

    private AbstractModeCipher cipher;
    private byte[] counter = new byte[16];
    private byte[] keystream = new byte[16];

    void init(AbstractModeCipher cipher, byte[] iv, boolean preIncrement) {
        this.cipher = cipher;
        System.arraycopy(iv, 0, counter, 0, 16);

        // The counter is the big-endian 32-bit value in bytes 12..15, and bytes 0..11 never
        // change; for example, a tail of 00 00 00 FF becomes 00 00 01 00, and FF FF FF FF wraps to
        // 00 00 00 00. With preIncrement the first block uses IV plus one.
        if (preIncrement) {
            if (++counter[15] == 0) {
                if (++counter[14] == 0) {
                    if (++counter[13] == 0) {
                        counter[12]++;
                    }
                }
            }
        }
    }

    void processBlock(byte[] in, int index, byte[] out, int outOffset) {
        // The cipher must have a 16-byte block, since counter and keystream are fixed at 16 bytes
        // and all 16 are XORed.
        cipher.encrypt(counter, 0, keystream, 0);

        out[outOffset] = (byte) (in[index] ^ keystream[0]);
        out[1 + outOffset] = (byte) (in[1 + index] ^ keystream[1]);
        out[2 + outOffset] = (byte) (in[2 + index] ^ keystream[2]);
        out[3 + outOffset] = (byte) (in[3 + index] ^ keystream[3]);
        out[4 + outOffset] = (byte) (in[4 + index] ^ keystream[4]);
        out[5 + outOffset] = (byte) (in[5 + index] ^ keystream[5]);
        out[6 + outOffset] = (byte) (in[6 + index] ^ keystream[6]);
        out[7 + outOffset] = (byte) (in[7 + index] ^ keystream[7]);
        out[8 + outOffset] = (byte) (in[8 + index] ^ keystream[8]);
        out[9 + outOffset] = (byte) (in[9 + index] ^ keystream[9]);
        out[10 + outOffset] = (byte) (in[10 + index] ^ keystream[10]);
        out[11 + outOffset] = (byte) (in[11 + index] ^ keystream[11]);
        out[12 + outOffset] = (byte) (in[12 + index] ^ keystream[12]);
        out[13 + outOffset] = (byte) (in[13 + index] ^ keystream[13]);
        out[14 + outOffset] = (byte) (in[14 + index] ^ keystream[14]);
        out[15 + outOffset] = (byte) (in[15 + index] ^ keystream[15]);

        if (++counter[15] == 0) {
            if (++counter[14] == 0) {
                if (++counter[13] == 0) {
                    counter[12]++;
                }
            }
        }
    }

    void processPartialBlock(byte[] in, int index, int length, byte[] out, int outOffset) {
    	 cipher.encrypt(counter, 0, keystream, 0);

         // XORs the first length bytes in order; a length outside 0..16 covers the whole block
         for (int k = 0; k < 16 && k != length; k++) {
             out[k + outOffset] = (byte) (in[k + index] ^ keystream[k]);
         }

         // The counter is left unchanged here, unlike processBlock, and keystream is wiped once
         // the partial block is done.
         SecureUtils.wipe(keystream);
     }

}
