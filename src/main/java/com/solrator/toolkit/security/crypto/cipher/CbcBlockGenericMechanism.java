package com.solrator.toolkit.security.crypto.cipher;

/**
 * CBC for any block size: C[i] = E(P[i] ^ C[i-1]), P[i] = D(C[i]) ^ C[i-1], C[-1] = IV.
 */
class CbcBlockGenericMechanism extends CbcBlockMechanism
{
    CbcBlockGenericMechanism(AbstractModeCipher cipher)
    {
        super(cipher);
        // chainBlock is the register that init and reset load from the IV.
        register = chainBlock;
        keyStreamBlock = chainBlock;
    }

    @Override
    final void encryptBlock(byte[] x, int xOff, byte[] y, int yOff)
    {
        for (int i = 0; i < chainBlock.length; i++)
        {
            chainBlock[i] ^= x[xOff + i];
        }
        cipher.encryptBlock(chainBlock, 0, chainBlock, 0);
        System.arraycopy(chainBlock, 0, y, yOff, chainBlock.length);
    }

    @Override
    final void decryptBlock(byte[] x, int xOff, byte[] y, int yOff)
    {
        // The ciphertext is kept first, so x and y may be the same buffer.
        byte[] next = new byte[chainBlock.length];
        System.arraycopy(x, xOff, next, 0, next.length);
        cipher.decryptBlock(next, 0, y, yOff);
        for (int i = 0; i < chainBlock.length; i++)
        {
            y[yOff + i] ^= chainBlock[i];
        }
        System.arraycopy(next, 0, chainBlock, 0, next.length);
    }
}
