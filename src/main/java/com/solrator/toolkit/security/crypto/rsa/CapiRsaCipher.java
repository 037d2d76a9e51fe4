/*
 * Runs RSA private-key operations through Microsoft CryptoAPI on a CapiRsaPrivateKey. init stores
 * the key and whether to sign, and process sends the data to the CAPI key's encrypt when signing
 * or to its decrypt otherwise. CAPI errors come back as BadPaddingException with the CAPI cause
 * attached.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.KeyParam;
import com.solrator.toolkit.credentials.CapiRsaPrivateKey;
import com.solrator.toolkit.exceptions.CapiException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

final class CapiRsaCipher extends RsaImplementation
{
    private boolean signing;
    private CapiRsaPrivateKey privateKey;

    /**
     * params, random and padding are not used. Any key other than a CapiRsaPrivateKey is rejected,
     * with its class name in the message, before any state changes.
     */
    final void init(boolean signing, Key key, AlgorithmParameterSpec params, SecureRandom random, String padding) throws InvalidKeyException, InvalidAlgorithmParameterException
    {
        try {
        
        if (key instanceof CapiRsaPrivateKey)
            privateKey = (CapiRsaPrivateKey)key;
        else
            throw new InvalidKeyException("This RSA asymmetric cipher implementation only operates with certain RSA keys that are accessable through the Microsoft CryptoAPI; unsupported key found (" + key.getClass().getName() + ")");
        this.signing = signing;
        }
        finally
        {
        }
    }

    /**
     * The bytes of a CAPI RSA key's length, rounded up, which CAPI gives in bits (KP_KEYLEN).
     */
    static int getKeyBytes(Key key) throws InvalidKeyException
    {
        try {
            // The parameter bytes are read as an unsigned number and rounded up to whole bytes:
            // 2048 bits gives (2048 + 7) >>> 3 = 256, and 1025 bits gives 129. A key that is not a
            // CapiRsaPrivateKey fails with ClassCastException.
            return (new BigInteger(1, ((CapiRsaPrivateKey) key).getCryptKey().getKeyParameter(KeyParam.KP_KEYLEN)).intValue() + 7) >>> 3;
        } catch (CapiException e) {
            throw new InvalidKeyException("The length of the CAPI key cannot be read", e);
        }
    }

    /**
     * Requires init first, since privateKey is set there. Both paths wrap a CapiException in
     * BadPaddingException, and only the signing message includes the CAPI error text.
     */
    final byte[] process(byte[] data, int offset, int length) throws BadPaddingException, IllegalBlockSizeException
    {
        CryptKey cryptKey = privateKey.getCryptKey();
        if (signing)
        {
            try
            {
                return cryptKey.encrypt(true, data, offset, length);
            }
            catch (CapiException e)
            {
                throw (BadPaddingException)new BadPaddingException("Signing failed using a private key that exists in CAPI: " + e.getMessage()).initCause(e);
            }
        }
        else
        {
            try
            {
                return cryptKey.decrypt(true, data, offset, length);
            }
            catch (CapiException e)
            {
                throw (BadPaddingException)new BadPaddingException("Decryption failed using a private key that exists in CAPI").initCause(e);
            }
        }
    }
}
