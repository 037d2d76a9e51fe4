/*
 * Supplies AbstractPkcs11Cipher with an 8-byte block, the DES3 key type and a mechanism number
 * chosen from block mode and padding.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.pkcs11.SymmetricKeyType;

final class ab extends AbstractPkcs11Cipher {

    ab() {
        super(8, SymmetricKeyType.DES3);
    }

    @Override
    long getMechanism() {
        // Padding matters only in CBC; every other mode gets the ECB mechanism.
        if (this.mode == BlockMode.CBC) {
            // CKM_DES3_CBC_PAD : CKM_DES3_CBC
            return this.padding == PaddingMode.PKCS5 ? 310L : 307L;
        }
        // CKM_DES3_ECB
        return 306L;
    }
}
