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

/**
 * RSA asymmetric cipher implementation that operates with an RSA private key held in the Keychain.
 */
public class RsaCipherImplKeychain extends d
{

    //
    // fields
    //

    private boolean encrypt;
    /**
     * Set only by an init call that receives a KeychainRsaPrivateKey.
     */
    private KeychainRsaPrivateKey privateKey;

    /**
     * Encrypts or decrypts the given block with the Keychain RSA private key.
     */
    byte[] a(byte[] bytes, int offset, int len) throws BadPaddingException, IllegalBlockSizeException
    {
        // copy the input block; its length equals the last argument

        final byte[] block = new byte[len];
        // Copies exactly len bytes from offset; bytes must hold offset + len bytes or arraycopy
        // throws. Only this copy is wiped below, not the caller's array.
        System.arraycopy( bytes, offset, block, 0, len );
        try
        {
            if( encrypt )
                return JniKeychain.createEncryptedData( privateKey, block );
            else
                return JniKeychain.createDecryptedData( privateKey, block );
        }
        catch( KeychainException ke )
        {
            final String action = encrypt ? "Signing" : "Decryption";
            // Rethrown as unchecked SecurityException, not as BadPaddingException or
            // IllegalBlockSizeException; the message calls encryption signing because the key is
            // private.
            throw new SecurityException( action + " using an RSA Cipher failed: " + ke.getMessage(), ke );

        }
        finally
        {
            // Runs on success and failure alike.
            SecureUtils.wipe( block );
        }

    }

    /**
     * Initializes the cipher; only Keychain RSA private keys are accepted.
     */
    void a(boolean doEncrypt, Key key, AlgorithmParameterSpec paramSpec, SecureRandom rnd, String providerName) throws InvalidKeyException, InvalidAlgorithmParameterException
    {

        // Neither field changes when the key is rejected, so a failed init keeps the previous key
        // and mode.
        try
        {
            if( key instanceof KeychainRsaPrivateKey )
            {
                privateKey = (KeychainRsaPrivateKey)key;
            }
            else
            {
                throw new InvalidKeyException( "This RSA asymmetric cipher implementation only operates with certain RSA keys that exist in an Apple KeyChain); unsupported key found (" + key.getClass().getName() + ")" );
            }
        }
        catch( InvalidKeyException e )
        {
            throw e;
        }

        // all is well
        encrypt = doEncrypt;
    }

}
