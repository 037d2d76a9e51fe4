package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA PKCS#1 v1.5 signature implementation whose RSA private key is held in the Keychain. Signature verification is
 * not supported.
 */
public class RsaPkcs1v1_5SignatureImplKeychain extends w
{

    //
    // constructors
    //

    /**
     * Typical constructor.
     * 
     * @param digestAlg
     *            use this to configure the required digest algorithm - this can be null
     */
    RsaPkcs1v1_5SignatureImplKeychain(DigitalSignatureImpl.DigestAlgorithmInfo digestAlg)
    {
        // Each instance gets its own KeychainRsaSigner, so key state is never shared between
        // signature objects.
        super( digestAlg, new KeychainRsaSigner(), new byte[0] );
    }

    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec algSpec) throws InvalidKeyException
    {
        // Unchecked RuntimeException, so verify-mode init is not reported as InvalidKeyException.
        throw new RuntimeException( "Signature verification in the Keychain is not supported." );
    }


    @Override
    protected boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes) throws SignatureException
    {
        // Verification fails here with the checked SignatureException, unlike init above.
        throw new SignatureException( "This implementation does not suppport verifying keys in the keychain" );
    }

    @Override
    protected boolean engineVerifyUsingDigest(byte[] digest, byte[] sigBytes, int offset, int length) throws SignatureException
    {
        throw new SignatureException( "This implementation does not suppport verifying keys in the keychain" );
    }

}
