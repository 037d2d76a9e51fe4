/*
 * Binds the block cipher to DESede with 8-byte blocks, a software engine class and a token engine
 * class.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class TripleDesCipher extends SymmetricBlockCipher {

    public TripleDesCipher() {
        super(8, "DESede", "com.solrator.toolkit.security.crypto.cipher.hb", "com.solrator.toolkit.security.crypto.cipher.ab");
    }
}
