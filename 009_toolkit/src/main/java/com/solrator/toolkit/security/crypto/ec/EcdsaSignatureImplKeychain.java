package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.credentials.KeychainEcPrivateKey;
import com.solrator.toolkit.exceptions.KeychainException;
import com.solrator.toolkit.keychain.JniKeychain;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;
import com.solrator.toolkit.util.SecureUtils;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * ECDSA signature implementation whose EC private key is held in the Keychain. The digest is computed in software;
 * signature verification is not supported.
 */
public class EcdsaSignatureImplKeychain extends DigitalSignatureWithSoftDigestImpl
{

    //
    // fields
    //

    /** The Keychain EC private key used to create signatures; null if not initialized with one. */
    private KeychainEcPrivateKey keychainKey;
    /**
     * Curve parameters of the last key given to engineInit; subclasses read them right after
     * super.engineInit returns.
     */
    ECParameterSpec params;

    //
    // constructors
    //

    public EcdsaSignatureImplKeychain()
    {
        super();
    }

    /**
     * @param digestAlg
     *            the digest algorithm to use; may be null
     */
    public EcdsaSignatureImplKeychain(DigitalSignatureImpl.DigestAlgorithmInfo digestAlg)
    {
        super( digestAlg );
    }

    //
    // interface methods from DigitalSignatureImpl which should be implemented
    //

    @Override
    protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec algSpec) throws InvalidKeyException
    {
        // Checked before the key, so a non-null spec fails even with a valid Keychain key;
        // subclasses that take a spec must strip it first.
        if( algSpec != null )
            throw new InvalidKeyException( "Invalid parameters for an ECDSA signature algorithm; parameters are not supported" );

        // Keychain devices require a KeychainEcPrivateKey instance in order to appropriately configure an EC signature
        keychainKey = null;
        // For a key that is not a KeychainEcPrivateKey, keychainKey stays null after the throw
        // below.
        if( privateKey instanceof KeychainEcPrivateKey )
        {
            keychainKey = (KeychainEcPrivateKey)privateKey;
            try
            {
                // A runtime failure while reading the domain parameters is reported as
                // InvalidKeyException, the only checked type this method declares.
                params = keychainKey.getParams();
            }
            catch( RuntimeException e )
            {
                throw new InvalidKeyException( "Unable to extract the EC domain parameters from the EC private key", e );
            }
            final ECParameterSpec eccParams = keychainKey.getParams();
            try
            {
                a.a( eccParams, null );
            }
            catch( GeneralSecurityException e )
            {
                // A failed check rejects the key, but keychainKey and params already hold its
                // values.
                throw new InvalidKeyException( "The EC private key is invalid", e );
            }
            params = eccParams;
        }
        else
        {
            // A null key also reaches this branch, and getClass() then throws
            // NullPointerException.
            throw new InvalidKeyException( "This ECDSA signature algorithm implementation only operates with EC keys that exist on a Keychain device; unsupported key found." + privateKey.getClass().getName() + ")" );
        }
    }

    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec algSpec) throws InvalidKeyException
    {
        // Unchecked, so verify-mode init is not reported as InvalidKeyException.
        throw new RuntimeException( "Signature verification in the Keychain is not supported" );
    }

    @Override
    protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException
    {
        // sign the digest with the Keychain key
        try
        {
            // keychainKey is null here if engineInit never accepted a Keychain key.
            return JniKeychain.createSignature( keychainKey, digest );
        }
        catch( KeychainException e )
        {
            throw new SignatureException( "A problem occured when signing the data using the KeychainEcPrivateKey: " + e.getMessage(), e );
        }
    }

    @Override
    protected int engineSignUsingDigest(byte[] digest, byte[] sigBuffer, int offset, int len) throws SignatureException
    {
        // create a signature using the digest
        byte[] sig = engineSignUsingDigest( digest );

        try
        {
            // Checked after signing, so a short buffer still costs one Keychain signing operation.
            if( sig.length > len )
                throw new SignatureException( "The output buffer is not large enough for the signature" );

            // copy the signature bytes to the output buffer
            System.arraycopy( sig, 0, sigBuffer, offset, sig.length );

            // return size of signature
            return sig.length;
        }
        finally
        {
            // Runs on both the success and short-buffer paths; only the copy in sigBuffer remains.
            SecureUtils.wipe( sig );
            sig = null;
        }
    }

    /**
     * Final, so subclasses cannot re-enable verification.
     */
    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBuffer, int offset, int len) throws SignatureException
    {
        throw new RuntimeException( "Signature verification in the Keychain is not supported" );
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] digest, byte[] signature) throws SignatureException
    {
        throw new RuntimeException( "Signature verification in the Keychain is not supported" );
    }


}
