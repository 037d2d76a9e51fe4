package com.solrator.toolkit.security.crypto.cipher;

/**
 * This class provides the Data Encryption Standard (DES) symmetric key
 * algorithm.
 */
public final class DesCipher extends SymmetricBlockCipher
{
    /**
     * Creates a new DesCipher object.
     */
    public DesCipher()
    {
        // DES uses 8-byte blocks.
        super(8, "DES", "com.solrator.toolkit.security.crypto.cipher.fb", null);
    }
}
