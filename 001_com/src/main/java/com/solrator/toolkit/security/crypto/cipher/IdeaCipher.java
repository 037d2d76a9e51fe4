/*
 * 8-byte-block cipher with a raw-key implementation only, so token keys are rejected.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class IdeaCipher extends SymmetricBlockCipher {
 
    public IdeaCipher() {
        super(8, "com.solrator.toolkit.security.crypto.cipher.ab", null);
    }
}
