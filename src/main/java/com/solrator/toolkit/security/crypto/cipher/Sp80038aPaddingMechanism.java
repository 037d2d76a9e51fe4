package com.solrator.toolkit.security.crypto.cipher;

import javax.crypto.BadPaddingException;

/**
 * SP 800-38A (appendix A) padding: a single 1 bit, then 0 bits to the end of the block.
 */
final class Sp80038aPaddingMechanism extends PaddingMechanism
{
    @Override
    void addPadding(byte[] block, int length)
    {
        block[length] = (byte) 0x80;
        for (int i = length + 1; i < block.length; i++)
        {
            block[i] = 0;
        }
    }

    @Override
    int removePadding(byte[] block) throws BadPaddingException
    {
        int i = block.length - 1;
        while (i >= 0 && block[i] == 0)
        {
            i--;
        }
        if (i < 0 || block[i] != (byte) 0x80)
        {
            throw new BadPaddingException("Invalid SP 800-38A padding");
        }
        return i;
    }
}
