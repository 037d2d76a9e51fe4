package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;

/**
 * CAST3 for software (RAW) keys, loaded by name by Cast3Cipher. The CAST3 block primitive is not
 * part of this build (no engine for it is at hand), so every key is refused.
 */
final class eb extends BlockEngineCipher {

    eb() {
        super(8, "CAST3");
    }

    @Override
    BlockCipher newEngine() {
        throw new IllegalStateException("The CAST3 block primitive is not available");
    }

    @Override
    int checkKeyLength(int keyLength) throws InvalidKeyException {
        throw new InvalidKeyException("The CAST3 block primitive is not available in this build");
    }
}
