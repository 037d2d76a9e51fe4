/*
 * Key wrap cipher that rejects any mode or padding setting with a checked exception. Mode and
 * padding therefore stay unset, so no stored value reaches the implementation. All other engine
 * methods are inherited unchanged.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public final class AesKeyWrap extends SymmetricBlockCipher {
    public AesKeyWrap() {
        super(8, "AesKeyWrap", "com.solrator.toolkit.security.crypto.cipher.AesKeyWrapCipher",
                 "com.solrator.toolkit.security.crypto.cipher.AesKeyWrapCipher");
    }

    /**
     * Throws unconditionally, without the allowed-operations check that the base class performs
     * first.
     */
    @Override
    protected final void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("A mode of operation is not applicable for a key wrap algorithm");
    }

    @Override
    protected final void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("A padding mechanism is not applicable for a key wrap algorithm");
    }
}
