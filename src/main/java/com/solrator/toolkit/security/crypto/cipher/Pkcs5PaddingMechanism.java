/*
 * Adds PKCS#5 padding to the last block and checks and strips it again.
 */
package com.solrator.toolkit.security.crypto.cipher;

import javax.crypto.BadPaddingException;

/**
 * PKCS#5 padding: n bytes of value n, 1 <= n <= block size.
 */
final class Pkcs5PaddingMechanism extends PaddingMechanism
{
    @Override
    void addPadding(byte[] block, int length)
    {
        // An 8-byte block with 5 data bytes gets three bytes of value 3.
        byte pad = (byte) (block.length - length);
        for (int i = length; i < block.length; i++)
        {
            block[i] = pad;
        }
    }

    @Override
    int removePadding(byte[] block) throws BadPaddingException
    {
        int pad = block[block.length - 1] & 0xFF;
        boolean bad = (pad == 0) || (pad > block.length);
        // A bad pad value reads only the last byte, keeping the index in range; otherwise every
        // pad byte is checked, so a 16-byte block ending in four 0x04 bytes returns 12.
        for (int i = block.length - (bad ? 1 : pad); i < block.length; i++)
        {
            bad |= (block[i] & 0xFF) != pad;
        }
        if (bad)
        {
            throw new BadPaddingException("Invalid PKCS#5 padding");
        }
        return block.length - pad;
    }
}
