package com.solrator.toolkit.security.crypto.cipher;

/**
 * This class provides support for the CipherBlockChaining (CBC) mode of
 * operation.
 **/
public abstract class CbcBlockMechanism extends ChainMechanism
{

    /**
     * Block sizes 8 and 16 get their own implementations. Every other size falls back to the
     * generic one.
     */
    static CbcBlockMechanism create(AbstractModeCipher cipher)
    {
        switch (cipher.getBlockSize())
        {
        case 8:
            return new CbcBlock8Mechanism(cipher);
        case 16:
            return new CbcBlock16Mechanism(cipher);
        default:
            return new CbcBlockGenericMechanism(cipher);
        }
    }

    /**
     * The current chaining value that will be used to encrypt or decrypt the
     * next block.
     **/
    byte[] chainBlock;

    CbcBlockMechanism(AbstractModeCipher cipher)
    {
        super(cipher);
        // chainBlock always has exactly the cipher's block size.
        chainBlock = new byte[cipher.getBlockSize()];
    }

    @Override
    String getModeName()
    {
        return "CBC";
    }
}
