/*
 * Triple-DES variant of the token block cipher with 8-byte blocks; init checks the token key
 * against the DES3 type and the mechanism chosen here.
 */
package com.solrator.toolkit.security.crypto.cipher;

import com.solrator.toolkit.pkcs11.SymmetricKeyType;

final class Des3Cipher extends Pkcs11BlockCipher {

    Des3Cipher() {
        super(8, SymmetricKeyType.DES3);
    }

    long getMechanism() {
        if (this.mode == BlockMode.CBC) {
            if (this.padding == PaddingMode.PKCS5) {
                return 0x136L; // DES3 CBC with PKCS#5 padding
            } else {
                return 0x133L; // DES3 CBC
            }
        } else {
            return 0x132L; // DES3 ECB
        }
    }

}
