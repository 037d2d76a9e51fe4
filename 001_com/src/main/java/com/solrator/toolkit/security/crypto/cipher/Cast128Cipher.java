/*
 * 8-byte-block cipher with a raw-key implementation only, so token keys are rejected.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class Cast128Cipher extends SymmetricBlockCipher {

    public Cast128Cipher () {
        super(8, "com.solrator.toolkit.security.crypto.cipher.y", null);
    }
}
