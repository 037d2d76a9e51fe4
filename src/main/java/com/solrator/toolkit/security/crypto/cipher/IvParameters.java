package com.solrator.toolkit.security.crypto.cipher;

/**
 * Algorithm parameters used to specify an initialization vector for a symmetric block cipher with a block size of 64 bits.
 * 
 * @nsc.category Cipher
 */

public final class IvParameters extends BlockParameters {
    
    /**
     * Creates a new IvParameters used to pass intialization parameters to symmetric block cipher with a block size of 64 bits.
      */
    public IvParameters() {
        // 8 bytes matches the 64-bit block size this class serves.
        super(8, "IV");
    }
    
    
}
