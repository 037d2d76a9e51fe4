/*
 * Signs or decrypts a single RSA block with a private key held on a PKCS#11 token, reached through
 * a JNI wrapper. init must come first: it accepts only token keys and fixes whether later
 * processBlock calls sign or decrypt. Each processBlock call copies the input slice, opens a
 * temporary session on the key's slot, starts the operation with the key's object handle and runs
 * it. A finally block then wipes the copy and releases the session.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.credentials.TokenRSAPrivateKey;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public final class RSAPKCS11 extends RsaAlgorithm {

    /**
     *  true for signing
     */

    private boolean useSign;

    /**
     *  The RSA Private Key
     */
    private TokenRSAPrivateKey tokenKey;



    RSAPKCS11() {
    }


    @Override
    void init(boolean signMode, Key key, AlgorithmParameterSpec secParams, SecureRandom random, String encoding) throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Only the key and mode are kept; the parameter spec, random source and encoding go
        // unused, and processBlock before a successful init fails on the null key.
        if (key instanceof TokenRSAPrivateKey) {
            tokenKey = (TokenRSAPrivateKey) key;

            useSign = signMode;

        } else {
            throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys " + "that exist on a smart card (token); unsupported key found (" + key.getClass().getName() + ")");
        }
    }


    @Override
    byte[] processBlock(byte[] contentBytes, int offset, int length) throws BadPaddingException, IllegalBlockSizeException {

        PKCS11LibraryConnection libraryConnection = tokenKey.getPKCS11LibraryConnection();
        JNIPKCS11 jniPKCS11 = null;

        try {
            jniPKCS11 = libraryConnection.getJNIPKCS11();
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage());
        }

        long slotID = tokenKey.getSlotID();

        long session = 0;

        long privateKeyHandle = tokenKey.getObjectHandle();

        // The token receives exactly length bytes from offset, e.g. offset 4 and length 128 of a
        // 200-byte buffer give a 128-byte array; the finally blocks wipe this copy and leave the
        // caller's buffer as it was.
        byte[] tmpContentBytes = new byte[length];

        System.arraycopy(contentBytes, offset, tmpContentBytes, 0, length);

        if (useSign) {

            try {
                session = jniPKCS11.getTemporarySession(slotID);

                jniPKCS11.signInit(session, 1L, privateKeyHandle);

                byte[] result = jniPKCS11.sign(session, tmpContentBytes);

                return result;
            } catch (UserFatalException e) {
                throw new RuntimeException("Signing failed: " + e.getMessage());
            } finally {
                SecureUtils.wipe(tmpContentBytes);

                // Runs after success and failure alike, releasing the session opened above; if
                // getTemporarySession itself threw, session is still 0 here.
                jniPKCS11.releaseTemporarySession(slotID, session);
            }
        } else {
            try {

                session = jniPKCS11.getTemporarySession(slotID);

                jniPKCS11.decryptInit(session, 1L, privateKeyHandle);

                byte[] result = jniPKCS11.decrypt(session, tmpContentBytes);

                return result;
            } catch (UserFatalException e) {
                // Unlike the signing branch, the UserFatalException is kept as the cause rather
                // than reduced to its message.
                throw new RuntimeException("Decryption failed: ", e);
            } finally {
                SecureUtils.wipe(tmpContentBytes);

                jniPKCS11.releaseTemporarySession(slotID, session);
            }
        }
    }
}
