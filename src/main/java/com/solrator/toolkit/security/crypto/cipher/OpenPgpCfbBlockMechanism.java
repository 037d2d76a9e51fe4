/*
 * Handles the OpenPGP form of CFB, where no IV is used and a prefix of block size plus two bytes
 * sets up the register instead. When encrypting, setCounter writes this prefix. When decrypting,
 * finalizeLength gathers it across calls in buffer and resyncs from it. supportsUpdate stays false
 * until one of these has run, and reset clears that flag.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.util.CryptoUtils;
import com.solrator.toolkit.util.SecureUtils;

import java.security.spec.AlgorithmParameterSpec;

/** 
 * Abstract implementation (OpenPGP format) of the block API and super class of all OpenPgpCFB block mechanisms.
 */
public abstract class OpenPgpCfbBlockMechanism extends BlockMechanism {
    
    byte[] register;
    byte[] buffer;
    int bufferPos;
    boolean started;
    

    /**
     * Create a suitable block mechanism.
     */
    static OpenPgpCfbBlockMechanism create(AbstractModeCipher cipher)
    {
        switch (cipher.getBlockSize()) {
            case 8: return(new OpenPgpCfbBlock8Mechanism(cipher));
            case 16: return(new OpenPgpCfbBlock16Mechanism(cipher));
            default: return(new OpenPgpCfbBlockGenericMechanism(cipher));
        } 
    }
    
    
    OpenPgpCfbBlockMechanism(AbstractModeCipher cipher) {
        super(cipher);
        register = new byte[cipher.getBlockSize()];
        // The two extra bytes hold the check bytes after the random block, so the buffer is 18
        // bytes for a 16-byte cipher.
        buffer = new byte[register.length + 2];
    }

    
    /** 
     * {@inheritDoc}
     */
    @Override
    final void initParams(AlgorithmParameterSpec params, boolean encrypting) {
        // OpenPGP format -- ignore IV
        reset();
    }


    /** 
     * {@inheritDoc}
     */
    @Override
    final void reset() {
        // After a reset, update is refused until a new prefix is written or read.
        bufferPos = 0;
        started = false;
        SecureUtils.wipe(register);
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
    final boolean isStateful() {
        return false;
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
    final String getModeName() {
        return "OpenPGPCFB";
    } 


    /** 
     * {@inheritDoc}
     */
    @Override
    final void encrypt(byte[] inBuf, int inOff, byte[] outBuf, int outOff, int length) {
        // Encrypts the register in place and XORs its first length bytes into the data; length
        // must not exceed the block size.
        cipher.encryptBlock(register, 0, register, 0);
        for (int i = 0; i < length; ++i) {
            outBuf[outOff+i] = (byte)(inBuf[inOff+i] ^ register[i]);
        }
    }


	/**
     * {@inheritDoc}
	 */
	@Override
	final void decrypt(byte[] inBuf, int inOff, byte[] outBuf, int outOff, int length) {
		cipher.encryptBlock(register, 0, register, 0);
        for (int i = 0; i < length; ++i) {
            outBuf[outOff+i] = (byte)(inBuf[inOff+i] ^ register[i]);
        }
    }

	/**
     * {@inheritDoc}
	 */
	@Override
	final void setCounter(byte[] buffer, int offset) {
	    // The prefix fills blockSize + 2 bytes of buffer from offset: the encrypted random block,
	    // then the last two random bytes XORed with fresh keystream.
	    int blockSize = register.length;
	    byte[] rand = new byte[blockSize];
	    cipher.getRandom().nextBytes(rand);
	    encryptBlock(rand, 0, buffer, offset);
	    cipher.encryptBlock(register, 0, register, 0);
	    buffer[offset + blockSize] = (byte) (register[0] ^ rand[blockSize - 2]);
	    buffer[offset + blockSize + 1] = (byte) (register[1] ^ rand[blockSize - 1]);
	    // Reloads the register from prefix bytes 2 to blockSize + 1, the same bytes resync takes
	    // when decrypting.
	    CryptoUtils.arraycopy(buffer, offset + 2, register, 0, blockSize);        
	    SecureUtils.wipe(rand);
	    rand = null;
	    started = true;
	}
	

	/**
     * {@inheritDoc}
     */
	@Override
	final int finalizeLength(byte[] inBuf, int inOff, int length) {
	    // Buffer
	    int bufferSpace = buffer.length - bufferPos;
	    // The test is strictly greater, so an exact fill goes on to resync. For a 16-byte cipher,
	    // 10 bytes are stored and 10 is returned; a later 20-byte call then copies the remaining 8
	    // bytes, resyncs and returns 8.
	    if (bufferSpace > length) {
	        CryptoUtils.arraycopy(inBuf, inOff, buffer, bufferPos, length);
	        bufferPos += length;
	        return length; 
	    }
	    // Full resync
	    if (bufferPos != 0) {
	        CryptoUtils.arraycopy(inBuf, inOff, buffer, bufferPos, bufferSpace);
	        resync(buffer, 0);
	        return bufferSpace; 
	    }
	    // With nothing buffered and a whole prefix present, the register resyncs straight from the
	    // input and 18 bytes are reported consumed.
	    resync(inBuf, inOff);
	    return getBlockOffset();
	}

	
	private void resync(byte[] ciphertext, int offset) {
	    CryptoUtils.arraycopy(ciphertext, offset + 2, register, 0, register.length);
	    started = true;
	}


	/**
     * {@inheritDoc}
	 */
	@Override
	final int getBlockOffset() {
	    return buffer.length;
	}
	

	/**
     * {@inheritDoc}
	 */
	@Override
	final int getFeedbackSize() {
	    return bufferPos;
	}
	

	/**
     * {@inheritDoc}
	 */
	@Override
	final byte[] getIv() {
	    // OpenPGP format -- no IV
	    return null;
	}
	

	/**
     * {@inheritDoc}
	 */
	@Override
	final AlgorithmParameterSpec getParameterSpec() {
	    // OpenPGP format -- no parameters
	    return null;
	}
	

	/**
     * {@inheritDoc}
	 */
	@Override
	final boolean supportsUpdate() {
	    return started;
	}
	

}
