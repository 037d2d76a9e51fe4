/*
 * IDEA cipher over BouncyCastle's IDEA engine with 8-byte blocks, accepting only 16-byte keys.
 */
package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.IDEAEngine;

/**
 * IDEA for software (RAW) keys, loaded by name by IdeaCipher.
 */
final class gb extends BlockEngineCipher {

    gb() {
        super(8, "IDEA");
    }

    @Override
    BlockCipher newEngine() {
        return new IDEAEngine();
    }

    @Override
    int checkKeyLength(int keyLength) throws InvalidKeyException {
        if (keyLength != 16) {
            throw badLength("IDEA", keyLength, "[16]");
        }
        // A 16-byte key is the only length that reaches here, so its size is fixed at 128 bits.
        return 128;
    }
}
