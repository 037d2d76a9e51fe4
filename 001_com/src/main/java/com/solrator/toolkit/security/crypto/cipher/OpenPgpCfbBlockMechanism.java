/*
 * OpenPGP variant of CFB mode that keeps a block-sized register and a buffer of one block plus two
 * bytes. When encrypting, writePrefix emits an encrypted random block plus two check bytes and
 * resynchronizes the register from that output. When decrypting, processPartial gathers the same
 * block-plus-two prefix, possibly across several calls, and resynchronizes from it. Until one of
 * these completes, isPrimed reports false, and reset returns to that state. The partial-block
 * methods then XOR data with the encrypted register.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

public abstract class OpenPgpCfbBlockMechanism extends PlainBlockMechanism {

    /**
     * Feedback register, one cipher block long; encrypting it in place yields the keystream.
     */
    byte[] register;

    byte[] buffer;

    /**
     * Number of prefix bytes collected in buffer by processPartial; reset sets it back to zero.
     */
    int bufferPos;

    /**
     * Set once the register has been resynchronized from a complete prefix.
     */
    boolean primed;

    static OpenPgpCfbBlockMechanism create(AbstractBlockCipher cipher) {
        switch (cipher.getBlockSize()) {
        case 8:
            return new OpenPgpCfb64BlockMechanism(cipher);
        case 16:
            return new OpenPgpCfb128BlockMechanism(cipher);
        default:
            return new OpenPgpCfbGenericBlockMechanism(cipher);
        }
    }

    OpenPgpCfbBlockMechanism(AbstractBlockCipher cipher) {
        super(cipher);
        register = new byte[cipher.getBlockSize()];
        // The prefix is one block plus two check bytes, for example 18 bytes for a 16-byte block.
        buffer = new byte[register.length + 2];
    }

    @Override
    final String getModeName() {
        return "OpenPGPCFB";
    }

    /**
     * Resets the IV register, buffer position and internal state. IV is ignored.
     */
    @Override
    void reset(byte[] iv) {
        bufferPos = 0;
        primed = false;
        SecureUtils.wipe(register);
    }

    @Override
    final boolean isFeedback() {
        return true;
    }

    @Override
    boolean isBlockAligned() {
        return false;
    }

    @Override
    final boolean isPrimed() {
        return primed;
    }

    @Override
    final void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset,
            int len) {
        // Same steps as decryptBlock below; len must not exceed the register length.
        cipher.encryptBlock(register, 0, register, 0);
        for (int i = 0; i < len; i++) {
            out[outOffset + i] = (byte) (in[inOffset + i] ^ register[i]);
         }
    }

    @Override
    final void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset,
            int len) {
        cipher.encryptBlock(register, 0, register, 0);
        for (int i = 0; i < len; i++) {
            out[outOffset + i] = (byte) (in[inOffset + i] ^ register[i]);
        }
    }

    @Override
    final int getBufferSize() {
        return buffer.length;
    }

    @Override
    final int getBufferedCount() {
        return bufferPos;
    }

    @Override
    final void writePrefix(byte[] buffer, int bufferOffset) {
        // Output spans blkSize + 2 bytes starting at bufferOffset, matching getBufferSize().
        int blkSize = register.length;
        byte[] prevBytes = new byte[blkSize];
        cipher.getRandom().nextBytes(prevBytes);
        // encrypt the random prefix block
        encryptBlock(prevBytes, 0, buffer, bufferOffset);
        cipher.encryptBlock(register, 0, register, 0);
        // The two check bytes are the last two random bytes XORed with the first two bytes of the
        // freshly encrypted register.
        buffer[bufferOffset + blkSize    ] = (byte) (register[0] ^ prevBytes[blkSize - 2]);
        buffer[bufferOffset + blkSize + 1] = (byte) (register[1] ^ prevBytes[blkSize - 1]);
        // Resync: the register is reloaded from output bytes 2 to blkSize + 1 (bytes 2..17 for a
        // 16-byte block), so later data continues from the shifted ciphertext.
        CryptoUtils.arraycopy(buffer, bufferOffset + 2, register, 0, blkSize);
        SecureUtils.wipe(prevBytes);
        prevBytes = null;
        primed = true;
    }

    @Override
    final int processPartial(byte[] buf, int bufOffset, int bufLen) {
        // Returns how many input bytes were taken. With an 18-byte buffer: a first call with 10
        // bytes stores them (bufferPos 10) and returns 10. A next call with 20 bytes fills the
        // last 8 slots, resyncs from buffer and returns 8. A call with 18 bytes on an empty buffer
        // resyncs straight from the input and returns 18.
        int avail = buffer.length - bufferPos;
        // The test is strictly greater, so input that exactly completes the prefix falls through
        // to a resync branch.
        if (avail > bufLen) {
            // Save the new buffered data.
            CryptoUtils.arraycopy(buf, bufOffset, buffer, bufferPos, bufLen);
            bufferPos += bufLen;
            return (bufLen);
        } else if (bufferPos != 0) {
            // The front of new buffer can be used to fill the previous buffer.
            CryptoUtils.arraycopy(buf, bufOffset, buffer, bufferPos, avail);
            resyncRegister(buffer, 0);
            return avail;
        } else {
            resyncRegister(buf, bufOffset);
            return getBufferSize();
        }
    }

    private void resyncRegister(byte[] buffer, int bufferOffset) {
        CryptoUtils.arraycopy(buffer, bufferOffset + 2, register, 0,
                register.length);
        primed = true;
    }
}
