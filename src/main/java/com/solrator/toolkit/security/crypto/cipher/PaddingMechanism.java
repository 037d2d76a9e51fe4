package com.solrator.toolkit.security.crypto.cipher;

import javax.crypto.BadPaddingException;

/**
 * Pads the last partial block on encryption and strips the padding on decryption.
 */
abstract class PaddingMechanism
{
    /**
     * Fills block from length to its end.
     */
    abstract void addPadding(byte[] block, int length);

    /**
     * Returns the number of data bytes in the decrypted last block.
     */
    abstract int removePadding(byte[] block) throws BadPaddingException;
}
