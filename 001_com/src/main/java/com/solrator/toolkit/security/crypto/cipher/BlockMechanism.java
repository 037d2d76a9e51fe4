package com.solrator.toolkit.security.crypto.cipher;

/**
 * One mode of operation, built on the single-block operations of the given cipher.
 */
public abstract class BlockMechanism {

    AbstractBlockCipher cipher;

    BlockMechanism(AbstractBlockCipher cipher) {
        this.cipher = cipher;
    }

    /**
     * Called with the IV to restart the chain; OpenPGP CFB ignores it.
     */
    abstract void reset(byte[] iv);

    /**
     * Encrypts one block of data.
     */
    abstract void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset);

    /**
     * Encrypts one block of data that is not filled to the end.
     */
    void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset, int len) {
        // Ignores len: a whole block is processed, so in and out need a full block of room even
        // for a short tail.
        encryptBlock(in, inOffset, out, outOffset);
    }

    /**
     * Decrypts one block of data.
     */
    abstract void decryptBlock(byte[] in, int inOffset, byte[] contents, int contentsOffset);

    /**
     * Decrypts one block of data that is not filled to the end.
     */
    void decryptBlock(byte[] in, int inOffset, byte[] contents, int contentsOffset, int len) {
        // Same as above; len is ignored.
        decryptBlock(in, inOffset, contents, contentsOffset);
    }

    /**
     * Returns true if the mode of operation is a feedback mode
     * (CFB, OFB or OpenPGP CFB).
     */
    boolean isFeedback() {
        return false;
    }

    /**
     * Returns true if {@link #encryptBlock} and {@link #decryptBlock}
     * really encrypt/decrypt a block - this is not the case for the
     * feedback modes.
     */
    boolean isBlockAligned() {
        return true;
    }

    /**
     * Returns true once the mechanism is ready to process data - only
     * {@link OpenPgpCfbBlockMechanism} can return false
     */
    boolean isPrimed() {
        return true;
    }

    /**
     * Returns the size of the buffer needed if the object asks to
     * buffer data - only needed for {@link OpenPgpCfbBlockMechanism}
     */
    int getBufferSize() {
        // Zero means the mechanism asks for no buffering.
        return 0;
    }

    /**
     * Returns the number bytes in the buffer - only needed for {@link
     * OpenPgpCfbBlockMechanism}
     */
    int getBufferedCount() {
        return 0;
    }

    /**
     * Writes the OpenPGP CFB random prefix - only needed for {@link
     * OpenPgpCfbBlockMechanism}
     */
    void writePrefix(byte[] buffer, int bufferoffset) {
    }

    /**
     * Buffers the prefix data and re-syncs once it is complete - only
     * needed for {@link OpenPgpCfbBlockMechanism}
     */
    int processPartial(byte[] buffer, int bufferOffset, int blockSize) {
        return 0;
    }

    abstract boolean requiresIv();

    /**
     * Returns the name of the mode the mechanism implements.
     */
    abstract String getModeName();
}
