/*
 * Produces the OFB keystream for a block cipher. create picks a mechanism from the block and
 * feedback sizes, and each encrypt or decrypt call encrypts the shared register in place and XORs
 * it into the data. The register therefore carries state between calls, and both directions do
 * identical work.
 */
package com.solrator.toolkit.security.crypto.cipher;

/** 
 * Abstract implementation of the block API and super class of all OFB block mechanisms.
 */
public abstract class OfbBlockMechanism extends ChainMechanism {
    
    /**
     * Create a suitable block mechanism.
     */
    static  OfbBlockMechanism create(AbstractModeCipher cipher, int feedbackSize)
    {
        // Only a feedback size equal to a block size of 8 or 16 gets a dedicated class; every
        // other case uses the segment mechanism.
        if (cipher.getBlockSize() != feedbackSize) {
            return new OfbSegmentMechanism(cipher, feedbackSize);
        } else {
            switch(cipher.getBlockSize()) {
                case 8 : return new Ofb64Mechanism(cipher);
                    case 16: return new Ofb128Mechanism(cipher);
                    default: return new OfbSegmentMechanism(cipher, feedbackSize);
            }
        }
    }

	OfbBlockMechanism(AbstractModeCipher cipher) {
		super(cipher);
	}

    
    /** 
     * {@inheritDoc}
     */
    @Override
    final boolean isFeedback() {
        return true;
    }

    
    /** 
     * {@inheritDoc}
     */
    @Override
    boolean requiresPadding() {
        return false;
    }
    
    
    /**
     * {@inheritDoc}
     */
	@Override
	final void encrypt(byte[] inBuf, int inOff, byte[] outBuf, int outOff, int length) {
	    // Encrypting the register first gives each call a fresh keystream block. length must not
	    // exceed the register size.
	    cipher.encryptBlock(register, 0, register, 0);
	    int i = 0;
	    for (; i < length; ++i) {
	        outBuf[outOff+i] = (byte)(inBuf[inOff+i] ^ register[i]);
	    }
	}


    /**
     * {@inheritDoc}
     */
	@Override
	final void decrypt(byte[] inBuf, int inOff, byte[] outBuf, int outOff, int length) {
	    cipher.encryptBlock(register, 0, register, 0);
	    int i = 0;
	    for (; i < length; ++i) {
	        outBuf[outOff+i] = (byte)(inBuf[inOff+i] ^ register[i]);
	    }
	}

    /**
     * {@inheritDoc}
     */
    @Override
    final String getModeName() {
        return "OFB";
    }
    
    
}
