/*
 * CAST-128 cipher over BouncyCastle's CAST5 engine with 8-byte blocks, accepting keys of 5 to 16
 * bytes.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.CAST5Engine;

/**
 * CAST128 for software (RAW) keys, loaded by name by Cast128Cipher.
 */
final class db extends BlockEngineCipher {

    db() {
        super(8, "CAST128");
    }

    @Override
    BlockCipher newEngine() {
        return new CAST5Engine();
    }

    @Override
    int checkKeyLength(int keyLength) throws InvalidKeyException {
        if (keyLength < 5 || keyLength > 16) {
            throw badLength("CAST128", keyLength, "5 to 16");
        }
        // The key size is given in bits: 5 bytes give 40, 16 give 128.
        return keyLength * 8;
    }
}
