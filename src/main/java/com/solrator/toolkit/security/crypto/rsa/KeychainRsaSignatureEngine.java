/*
 * Signs with an RSA private key kept in a keychain reached through JniKeychain, and rejects the
 * verification requests shown here. signingKeyLength must be called before signing: besides
 * returning the modulus size, it stores the key that sign and signConcatenated pass to the native
 * call. signConcatenated joins a prefix and a digest in a reusable buffer, signs it and wipes the
 * buffer.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.KeychainRsaPrivateKey;
import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;

final class KeychainRsaSignatureEngine extends RsaKeyOps {

    /**
     * Within this class, only signingKeyLength sets it; it is null until then.
     */
    KeychainRsaPrivateKey keychainKey;

    private byte[] buffer;

    @Override
    int signingKeyLength(Key key) throws InvalidKeyException {
        if (key instanceof KeychainRsaPrivateKey) {
            KeychainRsaPrivateKey keychainRsaKey = (KeychainRsaPrivateKey) key;
            // Returns the modulus length in octets, taken from the keychain key's certificate.
            int modulusLength = (keychainRsaKey.getModulus().bitLength() + 7) >>> 3;
            // Rounds up to whole octets: a 2048-bit modulus gives (2048 + 7) >>> 3 = 256 and 2049
            // bits gives 257. The key is kept for signing only when this branch succeeds.
            this.keychainKey = keychainRsaKey;
            return modulusLength;
        } else {
            throw new InvalidKeyException("Unsupported RSA private key; Found: '" + key.getClass().getName() + "', Supported: instances of ['" + TokenRSAPrivateKey.class.getName() + "']");
        }
    }

    @Override
    int verificationKeyLength(Key key) throws InvalidKeyException {
        throw new InvalidKeyException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    @Override
    byte[] sign(byte[] digest, SecureRandom random) throws SignatureException {
        // random is ignored; the bytes go to the keychain exactly as given.
        return signWithKeychain(digest);
    }

    byte[] signConcatenated(byte[] padding, byte[] digest, SecureRandom random) throws SignatureException {
        // The buffer is reused while the combined length stays the same and reallocated otherwise.
        // For example, a 19-byte prefix and a 32-byte digest need 51 bytes.
        if (this.buffer == null || this.buffer.length != (padding.length + digest.length)) {
            this.buffer = new byte[padding.length + digest.length];
        }
        try {
            System.arraycopy(padding, 0, this.buffer, 0, padding.length);
            System.arraycopy(digest, 0, this.buffer, padding.length, digest.length);
            return signWithKeychain(this.buffer);
        } finally {
            // Wiped after every attempt, successful or not, so prefix and digest bytes do not stay
            // between calls; the array itself is kept for reuse.
            SecureUtils.wipe(this.buffer);
        }
    }

    private byte[] signWithKeychain(byte[] digest) throws SignatureException {
        try {
            return JniKeychain.createSignature(this.keychainKey, digest);
        } catch (KeychainException e) {
            throw new SignatureException("A problem occured when signing the data using the KeychainRsaPrivateKey: " + e.getMessage(), e);
        }
    }

    @Override
    byte[] recover(byte[] decryptedSignature) throws SignatureException {
        throw new SignatureException("Signature verification on a Keychain device is not supported");
    }

    boolean verifySignature(byte[] signature, byte[] digestInfoHeader, byte[] digest) throws SignatureException {
        throw new SignatureException("Signature verification on a Keychain device is not supported");
    }

    /**
     * The only per-call state is the buffer, which signConcatenated already wipes after each use.
     */
    void reset() throws SignatureException {
        // no op
    }

}
