package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Implements the RSA-PSS signature algorithm in <em>verify</em> mode.
 */
final class RsaPssVerifier
    extends RsaPssSignatureImpl
{
    /**
     * Creates an engine that can verify an RSA-PSS signature, by checking
     * whether the decryption of the given signature matches the encoded
     * message.
     */
    RsaPssVerifier()
    {
        // Verification uses public-key operations, and the RSA-PSS parameters are mandatory in
        // this mode.
        super(new RsaPublicKeyOps());
    }

    @Override
    protected void engineInit (final PublicKey p_key,
        final AlgorithmParameterSpec p_params) throws InvalidKeyException
    {
        configure(false, p_key, p_params);
    }

    @Override
    protected boolean engineVerifyUsingDigest(final byte[] p_digest,
        final byte[] p_signature)
    {
        // The signature must be the same length as the modulus.
        if (p_signature.length != keyLength)
            return false;

        byte[] encodedMessage = null;

        try {
            try {
                // A signature that cannot be recovered yields false rather than an exception.
                encodedMessage = keyOps.recover(p_signature);
            } catch (final SignatureException se) {
                return false;
            }
            // The salt length comes from the configured parameters, and encodedBuffer serves as
            // scratch space.
            return RsaOperations.verifyPss(p_digest,
                digest, maskGen, salt.length, encodedMessage, encodedBuffer);
        } finally {
            // The scratch buffer and the recovered message are wiped on every path once recovery
            // has been attempted.
            SecureUtils.wipe(encodedBuffer);
            SecureUtils.wipe(encodedMessage);
        }
    }

    @Override
    protected boolean engineVerifyUsingDigest(byte[] p_digest, byte[] p_signature,
        int p_signatureOffset, int p_signatureLength)
        throws SignatureException
    {
        // Copy the raw signature into a buffer of the correct length
        final byte[] resizedSignature = new byte[p_signatureLength];
        // The slice is copied out so that the length check compares exactly p_signatureLength
        // against the modulus length.
        System.arraycopy(p_signature, p_signatureOffset, resizedSignature, 0,
            p_signatureLength);

        try {
            return engineVerifyUsingDigest(p_digest, resizedSignature);
        } finally {
            SecureUtils.wipe(resizedSignature);
        }
    }

} // end of RsaPssVerifier
