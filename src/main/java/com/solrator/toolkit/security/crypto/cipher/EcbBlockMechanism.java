/*
 * Runs the electronic codebook mode. Every block goes straight to the underlying cipher's
 * encryptBlock or decryptBlock, with no IV, no parameters and no state kept between blocks.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.spec.AlgorithmParameterSpec;

/**
 * This class provides the Electronic Code Book (ECB) mode of operation for a
 * block cipher.
 **/
public final class EcbBlockMechanism extends BlockMechanism
{

    EcbBlockMechanism(AbstractModeCipher cipher)
    {
        super(cipher);
    }

    @Override
    void initParams(AlgorithmParameterSpec params, boolean forEncryption)
    {
        // Nothing to initialise.
    }

    @Override
    void encryptBlock(byte[] x, int xOff, byte[] y, int yOff)
    {
        cipher.encryptBlock(x, xOff, y, yOff);
    }

    @Override
    void decryptBlock(byte[] x, int xOff, byte[] y, int yOff)
    {
        cipher.decryptBlock(x, xOff, y, yOff);
    }

    @Override
    boolean isStateful()
    {
        return false;
    }

    /**
     * ECB has no IV, so both getIv and getParameterSpec return null and give callers no parameters
     * to store.
     */
    @Override
    final byte[] getIv()
    {
        return null;
    }

    @Override
    final AlgorithmParameterSpec getParameterSpec()
    {
        return null;
    }

    @Override
    String getModeName()
    {
        return "ECB";
    }
}
