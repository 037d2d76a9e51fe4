/*
 * 8-byte-block cipher with implementation classes for both raw-format keys and token keys.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class TripleDesCipher extends SymmetricBlockCipher {

    public TripleDesCipher() {
        super(8, "com.solrator.toolkit.security.crypto.cipher.bb",
                 "com.solrator.toolkit.security.crypto.cipher.u");
    }
}
