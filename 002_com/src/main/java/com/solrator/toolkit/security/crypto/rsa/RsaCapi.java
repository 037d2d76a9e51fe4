/*
 * Signs or decrypts a single RSA block through a CAPI key handle. init accepts only CAPI-backed
 * RSA private keys and records the mode. processBlock then hands the caller's slice to the key's
 * CryptKey, calling encrypt for signing and decrypt otherwise.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 *  RSA asymmetric cipher implementation.
 */

public final class RsaCapi extends RsaAlgorithm {


    /**
     *  true == sign mode, false == decrypt mode
     */
    private boolean useSign;

    /**
     *  The Rsa CAPI Key
     */
    private CapiRsaPrivateKey capiKey;



    RsaCapi() {
    }


    @Override
    void init(boolean signMode, Key key, AlgorithmParameterSpec secParams, SecureRandom random, String encoding)
            throws InvalidKeyException, InvalidAlgorithmParameterException {

        // Only the key and mode are kept; the parameter spec, random source and encoding are
        // ignored, and processBlock before a successful init fails on the null key.
        if (key instanceof CapiRsaPrivateKey) {

            capiKey = (CapiRsaPrivateKey) key;

            useSign = signMode;

        } else {
            throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys "
                    + "that are accessable through the Microsoft CryptoAPI; unsupported key found (" + key.getClass().getName() + ")");
        }
    }


    @Override
    byte[] processBlock(byte[] contentBytes, int offset, int length)
            throws BadPaddingException, IllegalBlockSizeException {

        CryptKey cryptKey = capiKey.getCryptKey();

        if (useSign) {

            try {
                // Signing is an encrypt call with the private key; the caller's array, offset and
                // length are passed as given, with no intermediate copy.
                return cryptKey.encrypt(true, contentBytes, offset, length);
            } catch (CapiException e) {
                // Both branches turn CapiException into BadPaddingException carrying only its
                // message, so callers see one checked exception type for any CAPI failure.
                throw new BadPaddingException("Signing failed using a private key that exists in CAPI: " + e.getMessage());
            }
        } else {
            try {
                return cryptKey.decrypt(true, contentBytes, offset, length);
            } catch (CapiException e) {
                throw new BadPaddingException("Decryption failed using a private key that " + "exists in CAPI: " + e.getMessage());
            }
        }
    }
}
