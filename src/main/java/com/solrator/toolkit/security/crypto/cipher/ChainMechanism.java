package com.solrator.toolkit.security.crypto.cipher;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.IvParameterSpec;

/**
 * Base of the modes that chain blocks through a register started from the IV (CBC, CFB, OFB).
 * The register is reloaded from the IV at init and after every final operation.
 */
abstract class ChainMechanism extends BlockMechanism
{
    /**
     * The IV given at init, or the random one generated when encrypting without parameters.
     */
    byte[] iv;

    /**
     * The chaining (feedback) register.
     */
    byte[] register;

    /**
     * The same array as register, under the name the CFB final-block code reads.
     */
    byte[] keyStreamBlock;

    ChainMechanism(AbstractModeCipher cipher)
    {
        super(cipher);
        register = new byte[cipher.getBlockSize()];
        keyStreamBlock = register;
    }

    @Override
    boolean isStateful()
    {
        return true;
    }

    /**
     * The spec is the block-sized IvParameterSpec checked by the cipher, or null when encrypting
     * without parameters; a random IV is then generated.
     */
    @Override
    void initParams(AlgorithmParameterSpec paramSpec, boolean encrypting)
    {
        if (paramSpec == null)
        {
            iv = new byte[register.length];
            cipher.getRandom().nextBytes(iv);
        }
        else
        {
            iv = ((IvParameterSpec) paramSpec).getIV();
        }
        reset();
    }

    @Override
    void reset()
    {
        if (iv != null)
        {
            System.arraycopy(iv, 0, register, 0, register.length);
        }
    }

    @Override
    byte[] getIv()
    {
        return iv;
    }

    @Override
    AlgorithmParameterSpec getParameterSpec()
    {
        return iv == null ? null : new IvParameterSpec(iv);
    }
}
