package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.DESEngine;

/**
 * DES for software (RAW) keys, loaded by name by DesCipher.
 */
final class fb extends BlockEngineCipher {

    fb() {
        super(8, "DES");
    }

    @Override
    BlockCipher newEngine() {
        return new DESEngine();
    }

    @Override
    int checkKeyLength(int keyLength) throws InvalidKeyException {
        if (keyLength != 8) {
            throw badLength("DES", keyLength, "[8]");
        }
        // 8 parity bits
        return 56;
    }
}
