package com.solrator.toolkit.security.crypto.rsa;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * The operations behind the RSA asymmetric cipher for one kind of key; {@link RsaCipher} picks
 * the implementation from the class of the key.
 */
abstract class RsaImplementation {

    /**
     * @param encrypt true for encryption and wrapping, false for decryption and unwrapping.
     * @param key the RSA key.
     * @param params the algorithm parameters; may be null.
     * @param random the source of randomness.
     * @param mode the padding mode: "1" (PKCS #1 block type 1), "2" (block type 2), "OAEP", or
     *        any other value (such as "ECB") for the block type that fits the key and direction.
     */
    abstract void init(boolean encrypt, Key key, AlgorithmParameterSpec params, SecureRandom random, String mode)
        throws InvalidKeyException, InvalidAlgorithmParameterException;

    /**
     * Processes one block of input.
     */
    abstract byte[] process(byte[] input, int offset, int length)
        throws BadPaddingException, IllegalBlockSizeException;
}
