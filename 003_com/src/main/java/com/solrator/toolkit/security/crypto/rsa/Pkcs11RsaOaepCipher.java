/*
 * Runs RSA operations with a private key held on a PKCS#11 token, choosing a device mechanism from
 * the direction and padding set at init. initCipher must run first: it stores the token key, the
 * encrypt/decrypt flag and an optional OAEP spec, and later processBlock calls read them. Each
 * processBlock call copies the input, opens a temporary session on the key's slot, starts the
 * chosen mechanism and runs the one-shot operation. A finally block then wipes the copy and
 * releases the session. Encrypting without OAEP is done as a PKCS#1 v1.5 sign with the private
 * key.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class Pkcs11RsaOaepCipher extends AbstractRsaCipher {

    /**
     * True selects the sign/encrypt paths in processBlock and false the decrypt paths; the last
     * initCipher sets it.
     */
    private boolean encrypting;

    /**
     * Supplies the library connection, slot ID and object handle that processBlock needs, so
     * initCipher must have run before any block is processed.
     */
    private TokenRSAPrivateKey tokenKey;

    /**
     * When null, processBlock uses CKM_RSA_PKCS; otherwise the spec's hash, MGF and P parameter
     * configure OAEP.
     */
    private RSAOAEPParameterSpec oaepSpec;

    /**
     * The key check comes first, so a bad key leaves all fields unchanged. A bad spec replaces
     * tokenKey but keeps encrypting and oaepSpec from the previous init. random and providerName
     * are not used.
     */
    @Override
    void initCipher(boolean encrypting, Key key, AlgorithmParameterSpec spec, SecureRandom random, String providerName) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (key instanceof TokenRSAPrivateKey) {
            this.tokenKey = (TokenRSAPrivateKey) key;
        } else {
            throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys that exist on a smart card (token); unsupported key found (" + key.getClass().getName() + ")");
        }
        // A null spec clears oaepSpec. A non-null RSAOAEPParameterSpec replaces it.
        if (spec != null) {
            if (spec instanceof RSAOAEPParameterSpec) {
                RSAOAEPParameterSpec oaepSpec = (RSAOAEPParameterSpec) spec;
                this.oaepSpec = oaepSpec;
            } else {
                throw new InvalidKeyException("Invalid parameters for an RSA cipher; only RSAOAEPParameterSpec is supported");
            }
        } else {
            this.oaepSpec = null;
        }
        this.encrypting = encrypting;
    }

    @Override
    byte[] processBlock(byte[] input, int inputOffset, int inputLength) throws BadPaddingException, IllegalBlockSizeException {

        PKCS11LibraryConnection pkcs11Connection = this.tokenKey.getPKCS11LibraryConnection();
        JNIPKCS11 jniPkcs11 = null;
        try {
            // A failure to reach the library is wrapped as an unchecked exception, because this
            // method declares only padding and block-size exceptions.
            jniPkcs11 = pkcs11Connection.getJNIPKCS11();
        } catch (UserFatalException e) {
            throw new RuntimeException("Unable to access the PKCS#11 device", e);
        }
        long slotId = this.tokenKey.getSlotID();
        // Zero until a temporary session is opened; each finally block releases whatever value it
        // holds at that point.
        long sessionId = 0;
        long rsaKeyHandle = this.tokenKey.getObjectHandle();
        // The slice is copied so the finally blocks can wipe it without touching the caller's
        // buffer. For example, inputOffset 4 and inputLength 256 copy input[4..259].
        byte[] temp = new byte[inputLength];
        System.arraycopy(input, inputOffset, temp, 0, inputLength);
        if (this.encrypting) {
            if (this.oaepSpec == null) {
                // This is sign() with CKM_RSA_PKCS (1)
                try {
                    sessionId = jniPkcs11.getTemporarySession(slotId);
                    jniPkcs11.signInit(sessionId, 1L, rsaKeyHandle);
                    byte[] b = jniPkcs11.sign(sessionId, temp);
                    return b;
                } catch (UserFatalException e) {
                    throw new RuntimeException("Signing failed", e);
                } finally {
                    SecureUtils.wipe(temp);
                    // Wiping and releasing run on both success and failure, so the session is
                    // returned even when sign throws.
                    jniPkcs11.releaseTemporarySession(slotId, sessionId);
                }
            } else {
                // This is encrypt() using RSA OAEP (CKM_RSA_PKCS_OAEP = 9, CKZ_DATA_SPECIFIED = 1).
                try {
                    sessionId = jniPkcs11.getTemporarySession(slotId);
                    // RsaCipherUtils maps the spec's hash and MGF algorithm IDs to PKCS#11 codes.
                    // An unsupported hash or MGF throws there and is rethrown unchecked, while the
                    // input is still wiped and the session still released.
                    jniPkcs11.encryptInit(sessionId, 9L, rsaKeyHandle, RsaCipherUtils.getDigestCode(this.oaepSpec.getHashAlgorithm().toEntrustAlgorithmID()), RsaCipherUtils.getMgf1Code(this.oaepSpec.getMaskGenAlgorithm().toEntrustAlgorithmID()), 1L, this.oaepSpec.getPParameter());
                    byte[] b = jniPkcs11.encrypt(sessionId, temp);
                    return b;
                } catch (UserFatalException | InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                    throw new RuntimeException("Signing failed", e);
                } finally {
                    SecureUtils.wipe(temp);
                    jniPkcs11.releaseTemporarySession(slotId, sessionId);
                }
            }
        } else {
            // Decrypting
            if (this.oaepSpec == null) {
                // PKCS#1 v1.5 decryption with CKM_RSA_PKCS (1)
                try {
                    sessionId = jniPkcs11.getTemporarySession(slotId);
                    jniPkcs11.decryptInit(sessionId, 1L, rsaKeyHandle);
                    byte[] b = jniPkcs11.decrypt(sessionId, temp);
                    return b;
                } catch (UserFatalException e) {
                    throw new RuntimeException("Decryption failed", e);
                } finally {
                    SecureUtils.wipe(temp);
                    jniPkcs11.releaseTemporarySession(slotId, sessionId);
                }
            } else {
                // This is decrypt() using RSA OAEP (CKM_RSA_PKCS_OAEP = 9, CKZ_DATA_SPECIFIED = 1).
                try {
                    sessionId = jniPkcs11.getTemporarySession(slotId);
                    // Maps the parameters the same way as the OAEP encrypt path, so data encrypted
                    // by that path decrypts here only with an equal spec.
                    jniPkcs11.decryptInit(sessionId, 9L, rsaKeyHandle, RsaCipherUtils.getDigestCode(this.oaepSpec.getHashAlgorithm().toEntrustAlgorithmID()), RsaCipherUtils.getMgf1Code(this.oaepSpec.getMaskGenAlgorithm().toEntrustAlgorithmID()), 1L, this.oaepSpec.getPParameter());
                    byte[] b = jniPkcs11.decrypt(sessionId, temp);
                    return b;
                } catch (UserFatalException | InvalidKeyException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                    throw new RuntimeException("Signing failed", e);
                } finally {
                    SecureUtils.wipe(temp);
                    jniPkcs11.releaseTemporarySession(slotId, sessionId);
                }
            }
        }
    }

}
