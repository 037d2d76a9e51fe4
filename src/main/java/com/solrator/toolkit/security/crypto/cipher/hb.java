package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESedeEngine;

/**
 * DESede for software (RAW) keys, loaded by name by TripleDesCipher.
 */
final class hb extends BlockEngineCipher {

    hb() {
        super(8, "DESede");
    }

    @Override
    BlockCipher newEngine() {
        return new DESedeEngine();
    }

    @Override
    int checkKeyLength(int keyLength) throws InvalidKeyException {
        if (keyLength != 16 && keyLength != 24) {
            throw badLength("DESede", keyLength, "[16, 24]");
        }
        // one parity bit a byte
        return keyLength * 7;
    }
}
