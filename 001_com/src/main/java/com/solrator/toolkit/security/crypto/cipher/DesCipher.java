/*
 * 8-byte-block cipher with a raw-key implementation only, so token keys are rejected.
 */
package com.solrator.toolkit.security.crypto.cipher;

public final class DesCipher extends SymmetricBlockCipher {

    public DesCipher() {
        super(8, "com.solrator.toolkit.security.crypto.cipher.z", null);
    }
}
