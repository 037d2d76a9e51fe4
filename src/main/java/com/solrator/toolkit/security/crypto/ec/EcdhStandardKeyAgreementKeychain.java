/*
 * Key agreement engine for Keychain EC keys that holds a private key, a public key and a parameter
 * spec, but none of its engine methods reads or writes them. engineDoPhase and the two
 * object-returning engineGenerateSecret overloads return null, and both engineInit overloads
 * ignore their arguments.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

/**
 * ECDH key agreement placeholder for keys held in the Keychain; the engine methods perform no operation.
 */
public class EcdhStandardKeyAgreementKeychain extends KeyAgreementSpi
{

    //
    // fields
    //

    ECPrivateKey privateKey = null;
    ECPublicKey publicKey = null;
    AlgorithmParameterSpec spec = null;

    /**
     * Sets the EC private key used by this key agreement.
     */
    void setPrivateKey( ECPrivateKey privateKey )
    {
        // Because the init methods do not write this field, a key set here is kept across
        // engineInit calls.
        this.privateKey = privateKey;
    }

    // protected methods

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, IllegalStateException
    { 

        return null;
    }

    protected byte[] engineGenerateSecret() throws IllegalStateException
    { 

        return null;
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException
    { 

        // Reports zero bytes written and leaves sharedSecret untouched, so the caller's buffer
        // keeps its earlier contents.
        return 0;
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException, NoSuchAlgorithmException, InvalidKeyException
    { 

        return null;
    }

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException
    { 

    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException
    { 

    }

}
