/*
 * Adds symmetric encryption to a RoamingConnection by overriding the encrypt and decrypt hooks,
 * which sendMessage and receiveMessage call on every body. Both hooks return their input unchanged
 * until initCipher supplies a cipher, key and parameters. They do the same again once close has
 * cleared the key.
 */
package com.solrator.toolkit.roaming;

import java.net.Socket;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;

class EncryptedRoamingConnection extends RoamingConnection
{
    private Cipher cipher;
    private SecretKey key;
    private AlgorithmParameters params;

    byte[] decrypt(byte[] input)
        throws RoamingException
    {
        if (this.key == null) {
            return input;
        }
        try {
            // The cipher is re-initialized for every message with the same key and parameters.
            this.cipher.init(Cipher.DECRYPT_MODE, this.key, this.params);
        }
        catch (InvalidKeyException ex) {
            throw new RoamingException("Could not decrypt data", ex);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new RoamingException("Could not decrypt data", ex);
        }
        try
        {
            // doFinal processes the whole message in one call. Block-size and padding failures,
            // such as from corrupt or truncated ciphertext, surface as RoamingException.
            return this.cipher.doFinal(input);
        } catch (IllegalBlockSizeException ex) {
            throw new RoamingException("Could not decrypt data", ex);
        }
        catch (BadPaddingException ex) {
            throw new RoamingException("Could not decrypt data", ex);
        }
    }

    byte[] encrypt(byte[] data)
        throws RoamingException
    {
        if (this.key == null) {
            return data;
        }
        try {
            this.cipher.init(Cipher.ENCRYPT_MODE, this.key, this.params);
        } catch (InvalidKeyException ex) {
            throw new RoamingException("Could not encrypt data", ex);
        }
        catch (InvalidAlgorithmParameterException ex) {
            throw new RoamingException("Could not encrypt data", ex);
        }
        try
        {
            return this.cipher.doFinal(data);
        } catch (IllegalBlockSizeException ex) {
            throw new RoamingException("Could not encrypt data", ex);
        }
        catch (BadPaddingException ex) {
            throw new RoamingException("Could not encrypt data", ex);
        }
    }

    void close() {
        super.close();
        // Key material is wiped only for IAIK secret keys; other key types are just dropped.
        if ((this.key != null) && ((this.key instanceof iaik.security.cipher.SecretKey)))
            ((iaik.security.cipher.SecretKey)this.key).destroyCriticalData();
        this.key = null;
    }

    /**
     * Stores the three references without checking them; problems show up only when the next
     * encrypt or decrypt calls init.
     */
    void initCipher(Cipher cipher, SecretKey key, AlgorithmParameters params)
    {
        this.key = key;
        this.cipher = cipher;
        this.params = params;
    }

    EncryptedRoamingConnection(Socket socket)
    {
        super(socket);
    }
}
