/*
 * 16-byte-block cipher with implementation classes for both raw-format keys and token keys.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class AesCipher extends SymmetricBlockCipher {

    public AesCipher() {
        super(16, "com.solrator.toolkit.security.crypto.cipher.w",
                 "com.solrator.toolkit.security.crypto.cipher.t");
    }
}
