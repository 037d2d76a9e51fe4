/*
 * AES variant of the token block cipher with 16-byte blocks and the AES key type; the mechanism
 * code it reports depends on mode and padding.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.pkcs11.SymmetricKeyType;

final class AesCipher2 extends Pkcs11BlockCipher {

    AesCipher2() {
        super(16, SymmetricKeyType.AES);
    }

    long getMechanism() {
        // Any mode other than CBC gets the ECB code.
        if (this.mode == BlockMode.CBC) {
            if (this.padding == PaddingMode.PKCS5) {
                return 0x1085;
            } else {
                return 0x1082;
            }
        } else {
            return 0x1081;
        }
    }
}
