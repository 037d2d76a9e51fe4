package com.solrator.toolkit.security.crypto.cipher;

/**
 * This class provides support for the Cipher Feedback (CFB) mode of
 * operation.
 **/
public abstract class CfbBlockMechanism extends ChainMechanism
{

    /**
     * Factory method used to create instances of this class. This method
     * chooses a fast implementation of CFB when the block and feedback sizes
     * are the same.
     **/
    static CfbBlockMechanism create(AbstractModeCipher cipher, int feedbackSize)
    {
        // When the feedback size differs from the block size, the fixed-size paths cannot be used,
        // so the generic mechanism handles it.
        if (cipher.getBlockSize() != feedbackSize)
            return new CfbSegmentMechanism(cipher, feedbackSize);
        switch (cipher.getBlockSize())
        {
        case 8:
            return new CfbSegmentMechanism(cipher, 8);
        case 16:
            return new CfbSegmentMechanism(cipher, 16);
        default:
            return new CfbSegmentMechanism(cipher, feedbackSize);
        }
    }

    CfbBlockMechanism(AbstractModeCipher cipher)
    {
        super(cipher);
    }

    @Override
    final String getModeName()
    {
        return "CFB";
    }

    /**
     * CFB only runs the block cipher forward, so decryption also calls encryptBlock.
     */
    @Override
    final boolean usesEncryptForDecrypt()
    {
        return true;
    }

    @Override
    final boolean needsPadding()
    {
        // The final partial block is XORed with a key stream of the same length, so no padding is
        // needed.
        return false;
    }

    @Override
    final void encryptFinal(byte[] x, int xoff, byte[] y, int yoff, int length)
    {
        // The key stream block is encrypted in place and only the first length bytes are used, so
        // length must not exceed the block size.
        cipher.encryptBlock(keyStreamBlock, 0, keyStreamBlock, 0);
        for (int i = 0; i < length; i++)
        {
            y[yoff + i] = (byte)(x[xoff + i] ^ keyStreamBlock[i]);
        }
    }

    @Override
    final void decryptFinal(byte[] x, int xoff, byte[] y, int yoff, int length)
    {
        // Same steps as encryptFinal, because XOR with the key stream is its own inverse.
        cipher.encryptBlock(keyStreamBlock, 0, keyStreamBlock, 0);
        for (int i = 0; i < length; i++)
        {
            y[yoff + i] = (byte)(x[xoff + i] ^ keyStreamBlock[i]);
        }
    }
}
