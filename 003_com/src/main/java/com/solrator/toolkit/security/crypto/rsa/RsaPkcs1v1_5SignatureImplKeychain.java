package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#1 v1.5 RSA signature backed by the keychain. Only signing is supported.
 */
public class RsaPkcs1v1_5SignatureImplKeychain extends AbstractRsaSignature {

    RsaPkcs1v1_5SignatureImplKeychain(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgorithm) {
        // Passes an empty digestInfoHeader rather than null, so the superclass gets a zero-length
        // prefix.
        super(digestAlgorithm, new KeychainRsaSignatureEngine(), new byte[]{});
    }

    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        throw new RuntimeException("Signature verification in the Keychain is not supported.");
    }

    @Override
    protected boolean engineVerifyUsingDigest(byte[] signature, byte[] expectedDigest) throws SignatureException {
        throw new SignatureException("This implementation does not suppport verifying keys in the keychain");
    }

    @Override
    protected boolean engineVerifyUsingDigest(byte[] signature, byte[] expectedDigest, int expectedDigestOffset, int expectedDigestLength) throws SignatureException {
        throw new SignatureException("This implementation does not suppport verifying keys in the keychain");
    }

}
