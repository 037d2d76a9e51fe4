/*
 * Performs RSA encryption or decryption with a keychain private key through JniKeychain. init
 * stores the key and the direction, and process reads them. process copies the requested slice,
 * passes it to the native call for the chosen direction and wipes the copy afterwards, whether the
 * call succeeds or fails.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.KeychainRsaPrivateKey;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class RsaCipherImplKeychain extends RsaImplementation {

    private KeychainRsaPrivateKey keychainKey;
    private boolean encrypting;

    @Override
    void init(boolean encrypting, Key key, AlgorithmParameterSpec spec, SecureRandom random, String provider) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key instanceof KeychainRsaPrivateKey) {
            this.keychainKey = (KeychainRsaPrivateKey) key;
        } else {
            throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys that exist in an Apple KeyChain); unsupported key found (" + key.getClass().getName() + ")");
        }
        this.encrypting = encrypting;
    }

    @Override
    byte[] process(byte[] input, int inputOffset, int inputLen) throws BadPaddingException, IllegalBlockSizeException {
        // The copy is the array that gets wiped, so the caller's input stays intact.
        byte[] inputBytes = new byte[inputLen];
        System.arraycopy(input, inputOffset, inputBytes, 0, inputLen);
        if (encrypting) {
            try {
                return JniKeychain.createEncryptedData(this.keychainKey, inputBytes);
            } catch (KeychainException e) {
                // Keychain failures surface as an unchecked SecurityException rather than the
                // declared padding or block-size exceptions.
                throw new SecurityException("Signing using an RSA Cipher failed: " + e.getMessage(), e);
            } finally {
                SecureUtils.wipe(inputBytes);
            }

        } else { // decrypting
            try {
                return JniKeychain.createDecryptedData(this.keychainKey, inputBytes);
            } catch (KeychainException e) {
                throw new SecurityException("Decryption using an RSA Cipher failed: " + e.getMessage(), e);
            } finally {
                SecureUtils.wipe(inputBytes);
            }

        }
    }

}
