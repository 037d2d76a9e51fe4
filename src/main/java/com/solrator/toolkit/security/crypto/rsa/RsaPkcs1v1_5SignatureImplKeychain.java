/*
 * Signs precomputed digests as PKCS#1 v1.5 through the keychain. Initialising with a private key
 * hands it to one engine instance, which keeps it for later signing. Each signing call then passes
 * the digest through that engine to the native keychain call. A private-key init must come before
 * any signing, or the engine has no key. All verification entry points throw.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * PKCS#1 v1.5 RSA signature backed by the keychain. Only signing is supported.
 */
public class RsaPkcs1v1_5SignatureImplKeychain extends RsaSignatureImpl {

    private final KeychainRsaSignatureEngine engine = new KeychainRsaSignatureEngine();

    /** The DigestInfo header before the digest; the keychain adds it from the digest's length. */
    private final byte[] digestInfoHeader;

    RsaPkcs1v1_5SignatureImplKeychain(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgorithm) {
        // An empty digestInfoHeader rather than null, so the engine gets a zero-length prefix.
        super(digestAlgorithm);
        this.digestInfoHeader = new byte[]{};
    }

    @Override
    protected void engineInit(PrivateKey privateKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        // The returned modulus length is discarded. The call matters because it stores the key in
        // the engine, and any key that is not a KeychainRsaPrivateKey throws InvalidKeyException
        // here.
        engine.signingKeyLength(privateKey);
    }

    @Override
    protected byte[] engineSignUsingDigest(byte[] digest) throws SignatureException {
        // With the empty header, the engine's buffer holds only the digest bytes. The random
        // source is passed along but is not used on the signing path.
        return engine.signConcatenated(digestInfoHeader, digest, getPrng());
    }

    @Override
    protected int engineSignUsingDigest(byte[] digest, byte[] out, int offset, int length) throws SignatureException {
        byte[] signature = engineSignUsingDigest(digest);
        // This check runs only after the keychain has already signed. For example, a 256-byte
        // signature with length 255 throws.
        if (length < signature.length) {
            throw new SignatureException("Output buffer too small for signature");
        }
        System.arraycopy(signature, 0, out, offset, signature.length);
        return signature.length;
    }

    @Override
    protected void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        // Public-key init throws an unchecked RuntimeException, not InvalidKeyException.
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
