/*
 * Creates RSA signatures with a private key held on the Keychain device. The key-init method
 * accepts only a KeychainRsaPrivateKey, stores it and returns the result of i.a for that key; it
 * must run before signing, because both signing methods pass that stored key through signDigest to
 * JniKeychain.createSignature. The two-array signing method joins its inputs into a reused buffer
 * and wipes it afterwards. Public-key init and both verification methods always throw, and reset
 * does nothing.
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

/**
 * Provides the functionality required to create RSA signatures using key material stored on the Keychain device.
 * This object wraps a KeychainRsaPrivateKey instance. Note that this class does not support signature verification.
 */
final class KeychainRsaSigner extends j
{

    //
    // fields
    //

    KeychainRsaPrivateKey privateKey;
    private byte [] buffer;


    //
    // methods
    //

    @Override
    int a(Key privateKey) throws InvalidKeyException
    {

        int len = 1;
        if( privateKey instanceof KeychainRsaPrivateKey )
        {
            KeychainRsaPrivateKey tpk = (KeychainRsaPrivateKey) privateKey;
            len = i.a( tpk );
            // The key is stored only after i.a returns, so if i.a throws, the previously stored
            // key stays in place.
            this.privateKey = tpk;
        }
        else
        {
            throw new InvalidKeyException( "Unsupported RSA private key; Found: '" + privateKey.getClass().getName() + "', Supported: instances of ['" + TokenRSAPrivateKey.class.getName() + "']" );
        }

        return len;
    }

    @Override
    int b(Key publicKey) throws InvalidKeyException
    {
        throw new InvalidKeyException( "Signature verification on a PKCS#11 hardware device is not supported" );
    }

    @Override
    byte[] a(byte[] digest, SecureRandom random) throws SignatureException
    {
        return signDigest( digest );
    }

    @Override
    byte[] a(byte[] digestinfo, byte[] paddedDigest, SecureRandom random) throws SignatureException
    {
        try
        {
            // The buffer is reallocated only when the combined length changes; for example, a
            // 19-byte digestinfo and a 32-byte paddedDigest need 51 bytes, and later calls with
            // the same sizes reuse that array.
            if( buffer == null || buffer.length!= digestinfo.length + paddedDigest.length )
            {
                buffer = new byte[ digestinfo.length + paddedDigest.length ] ; 
            }
            System.arraycopy( digestinfo, 0, buffer, 0, digestinfo.length );
            // Layout: digestinfo starts at index 0 and paddedDigest follows directly at offset
            // digestinfo.length.
            System.arraycopy( paddedDigest, 0, buffer, digestinfo.length, paddedDigest.length );
            return signDigest( buffer );
        }
        finally
        {
        	// wipe the temporary buffer
        	SecureUtils.wipe(buffer);
        }
    }

    private byte[] signDigest(byte[] digest) throws SignatureException
    {
        final byte[] sig;
        try
        {
            // privateKey is set only by the key-init method, so that method must be called before
            // any signing call.
            sig = JniKeychain.createSignature( privateKey, digest );
        }
        catch( KeychainException e )
        {
            // KeychainException is wrapped so callers see only SignatureException, and the device
            // message and cause are kept.
            throw new SignatureException( "A problem occured when signing the data using the KeychainRsaPrivateKey: " + e.getMessage(), e );
        }

        return sig;
    }

    @Override
    byte[] a(byte[] sigBytes) throws SignatureException
    {
        throw new SignatureException( "Signature verification on a Keychain device is not supported" );
    }

    @Override
    boolean a(byte[] digestinfo, byte[] digest, byte[] sigBytes) throws SignatureException
    {
        throw new SignatureException( "Signature verification on a Keychain device is not supported" );
    }

    @Override
    void a() throws SignatureException
    {
        // nothing to reset
    }

}
