package com.solrator.toolkit.security.crypto.cipher;

/**
 * An implementation of the IDEA symmetric cipher (type 'SymmetricBlockCipher').
 * 
 * @nsc.category Cipher
 */

public final class IdeaCipher extends SymmetricBlockCipher {

    /**
     * Creates a new instance of SymmetricCipher for IDEA.
     */
	public IdeaCipher() {
		// 8 is the IDEA block size in bytes (64 bits).
		super(8, "IDEA", "com.solrator.toolkit.security.crypto.cipher.gb" , null); 
        }
		
}
