package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.SecureUtils;

/**
*  Class to do the Counter (CTR) mode encrypt/decrypt function.
* 
*  This class uses the cipher 'encryptBlock()' method to generate
*  the key stream that is XORed with the plaintext to generate
*  the ciphertext.
*
*  A single object serves for both encryption and decryption.
*/

final class CtrModeEngine
{
    /**
     * Fixed at 16 bytes: the counter, the key stream and every block handled here are this size,
     * so the cipher's encryptBlock must read and write 16-byte blocks.
     */
    private static final int C_BLOCK_SIZE = 16;

    /**
     * Holds the last key-stream block; processPartialBlock wipes it after use, processBlock leaves
     * it in place.
     */
    private byte[] keyStream;
    /**
     * A private copy of the IV, so stepping the counter never changes the caller's array.
     */
    private byte[] counter;
    private AbstractModeCipher cipher;

    CtrModeEngine()
    {
        // Initialize the arrays.
        counter = new byte[C_BLOCK_SIZE];
        keyStream = new byte[C_BLOCK_SIZE];
    }

    /**
     * Sets the cipher and IV for this CTR cipher.
     *
     * @param rawIv the CTR Mode IV ('counter')
     * @param preIncrement whether the counter is incremented once
     *        after it has been loaded from the IV
     *
     */
    void init
            (
            AbstractModeCipher cipher, // one of our Symmetric Cipher objects
            byte[]           rawIv,  // IV (counter) to use: initialize the 'counter' variable with this value
            boolean          preIncrement
            )
    {
        // Save the cipher.
        this.cipher = cipher;

        // Initialize the counter.
        System.arraycopy(rawIv, 0, counter, 0, C_BLOCK_SIZE);

        // With preIncrement set, the first key-stream block comes from IV+1 rather than the IV
        // itself.
        if (preIncrement)
        {
            // Big-endian add of one over the last four bytes only, e.g. ...00 FF FF becomes ...01
            // 00 00. A carry out of byte 12 goes nowhere, so bytes 0..11 stay as loaded from the
            // IV.
            if (++counter[C_BLOCK_SIZE - 1] == 0)
                if (++counter[C_BLOCK_SIZE - 2] == 0)
                    if (++counter[C_BLOCK_SIZE - 3] == 0)
                        ++counter[C_BLOCK_SIZE - 4];
        }
    }

    /**
     * Does the Counter mode encrypt/decrypt function on the given block
     *
     * @param in the input block
     * @param inOff input block offset
     * @param out the output block
     * @param outOff output block offset
     *
     */
    void processBlock
            (
            byte[]  in,    // input block to encrypt/decrypt
            int     inOff, // offset in 'in' array
            byte[]  out,   // output block 
            int     outOff // offset in 'out' array
            )
    {
        // Encrypt the counter to get the key stream.
        cipher.encryptBlock(counter, 0, keyStream, 0);

        // XOR the keyStream with the input block and store result in output
        // block (don't forget the offsets!).
        out[outOff + 0] = (byte) ((in[inOff + 0] & 0xff) ^ keyStream[0]);
        // Needs 16 readable bytes from inOff and 16 writable bytes from outOff. The same array
        // with equal offsets works because each byte is read before it is written.
        out[outOff + 1] = (byte) ((in[inOff + 1] & 0xff) ^ keyStream[1]);
        out[outOff + 2] = (byte) ((in[inOff + 2] & 0xff) ^ keyStream[2]);
        out[outOff + 3] = (byte) ((in[inOff + 3] & 0xff) ^ keyStream[3]);
        out[outOff + 4] = (byte) ((in[inOff + 4] & 0xff) ^ keyStream[4]);
        out[outOff + 5] = (byte) ((in[inOff + 5] & 0xff) ^ keyStream[5]);
        out[outOff + 6] = (byte) ((in[inOff + 6] & 0xff) ^ keyStream[6]);
        out[outOff + 7] = (byte) ((in[inOff + 7] & 0xff) ^ keyStream[7]);
        out[outOff + 8] = (byte) ((in[inOff + 8] & 0xff) ^ keyStream[8]);
        out[outOff + 9] = (byte) ((in[inOff + 9] & 0xff) ^ keyStream[9]);
        out[outOff + 10] = (byte) ((in[inOff + 10] & 0xff) ^ keyStream[10]);
        out[outOff + 11] = (byte) ((in[inOff + 11] & 0xff) ^ keyStream[11]);
        out[outOff + 12] = (byte) ((in[inOff + 12] & 0xff) ^ keyStream[12]);
        out[outOff + 13] = (byte) ((in[inOff + 13] & 0xff) ^ keyStream[13]);
        out[outOff + 14] = (byte) ((in[inOff + 14] & 0xff) ^ keyStream[14]);
        out[outOff + 15] = (byte) ((in[inOff + 15] & 0xff) ^ keyStream[15]);

        // Increment the counter.
        if (++counter[C_BLOCK_SIZE - 1] == 0)
            if (++counter[C_BLOCK_SIZE - 2] == 0)
                if (++counter[C_BLOCK_SIZE - 3] == 0)
                    ++counter[C_BLOCK_SIZE - 4];
    }

    /**
     * Does the Counter mode encrypt/decrypt function on the last 
     * sub-block in the input that is smaller than the cipher block size.
     * Any length outside 0..15 processes the whole block.
     *
     * @param in the input block
     * @param inOff input block offset
     * @param len the sub-block length
     * @param out the output block
     * @param outOff output block offset
     *
     */
    void processPartialBlock
            (
            byte[]  in,    // input block
            int     inOff, // offset in 'in' array
            int     len,   // length
            byte[] out, int outOff
            )
    {
        // Encrypt the counter to get the key stream.
        cipher.encryptBlock(counter, 0, keyStream, 0);

        // XOR the keyStream with the input block and store result in output
        // block (don't forget the offsets!).
        switch (len) // for performance
        {
            // Zero length writes nothing but still encrypts the counter. The counter is never
            // advanced in this method, so it has to be the last call before the next init.
            case 0:   break;
            // Placing default ahead of case 16 means any length above 16, or negative, falls
            // through all sixteen writes.
            default:
            // Cases fall through downward: length n writes bytes n-1 down to 0, e.g. 3 writes
            // bytes 2, 1 and 0.
            case 16:  out[outOff + 15] = (byte) ((in[inOff + 15] & 0xff) ^ keyStream[15]);
            case 15:  out[outOff + 14] = (byte) ((in[inOff + 14] & 0xff) ^ keyStream[14]);
            case 14:  out[outOff + 13] = (byte) ((in[inOff + 13] & 0xff) ^ keyStream[13]);
            case 13:  out[outOff + 12] = (byte) ((in[inOff + 12] & 0xff) ^ keyStream[12]);
            case 12:  out[outOff + 11] = (byte) ((in[inOff + 11] & 0xff) ^ keyStream[11]);
            case 11:  out[outOff + 10] = (byte) ((in[inOff + 10] & 0xff) ^ keyStream[10]);
            case 10:  out[outOff + 9] = (byte) ((in[inOff + 9] & 0xff) ^ keyStream[9]);
            case 9:  out[outOff + 8] = (byte) ((in[inOff + 8] & 0xff) ^ keyStream[8]);
            case 8:  out[outOff + 7] = (byte) ((in[inOff + 7] & 0xff) ^ keyStream[7]);
            case 7:  out[outOff + 6] = (byte) ((in[inOff + 6] & 0xff) ^ keyStream[6]);
            case 6:  out[outOff + 5] = (byte) ((in[inOff + 5] & 0xff) ^ keyStream[5]);
            case 5:  out[outOff + 4] = (byte) ((in[inOff + 4] & 0xff) ^ keyStream[4]);
            case 4:  out[outOff + 3] = (byte) ((in[inOff + 3] & 0xff) ^ keyStream[3]);
            case 3:  out[outOff + 2] = (byte) ((in[inOff + 2] & 0xff) ^ keyStream[2]);
            case 2:  out[outOff + 1] = (byte) ((in[inOff + 1] & 0xff) ^ keyStream[1]);
            case 1:  out[outOff + 0] = (byte) ((in[inOff + 0] & 0xff) ^ keyStream[0]);
        }

        // Wipe the key stream.
        SecureUtils.wipe(keyStream);
    }
}
