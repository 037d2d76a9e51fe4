package com.solrator.toolkit.security.crypto.cipher;

import java.security.InvalidKeyException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Software implementation of a block cipher for the mode layer: the single-block primitive is
 * handed on to a BouncyCastle engine. Subclasses name the engine and the key lengths it accepts.
 */
abstract class BlockEngineCipher extends AbstractModeCipher {

    private BlockCipher engine;

    BlockEngineCipher(int blockSize, String name) {
        super(blockSize, name);
    }

    /**
     * A new, unkeyed engine.
     */
    abstract BlockCipher newEngine();

    /**
     * Returns the key size in bits, or throws InvalidKeyException for a length the cipher refuses.
     */
    abstract int checkKeyLength(int keyLength) throws InvalidKeyException;

    @Override
    final int setKeyMaterial(byte[] key) throws InvalidKeyException {
        if (key == null) {
            throw new InvalidKeyException("The key has no encoding");
        }
        return checkKeyLength(key.length);
    }

    @Override
    final void initMechanism(boolean encrypt, byte[] key) {
        engine = newEngine();
        engine.init(encrypt, new KeyParameter(key));
    }

    @Override
    final void encryptBlock(byte[] plainBytes, int inOff, byte[] cipherBytes, int outOff) {
        engine.processBlock(plainBytes, inOff, cipherBytes, outOff);
    }

    @Override
    final void decryptBlock(byte[] cipherBytes, int inOff, byte[] plainBytes, int outOff) {
        engine.processBlock(cipherBytes, inOff, plainBytes, outOff);
    }

    static InvalidKeyException badLength(String name, int keyLength, String supported) {
        return new InvalidKeyException("Invalid " + name + " key length: " + keyLength + " bytes; supported: " + supported);
    }
}
