/*
 * Runs RSA-PSS with a software primitive: public-key init configures the shared base for
 * verification, and the inherited private-key init lets the same class sign in software.
 * Verification recovers the encoded block with the public key and hands it to the shared PSS
 * check, reporting malformed input as false rather than throwing.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.util.SecureUtils;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Software only {@link RsaSignatureImpl RSA-PSS signature} implementation.
 * 
 *
 */
final class RsaPssVerifier extends RsaPssSignatureBase {

    RsaPssVerifier() {
        super(new SoftwareRsaPrimitive());
    }

    @Override
    protected void engineInit(final PublicKey publicKey, final AlgorithmParameterSpec params)
    throws InvalidKeyException {
        configure(false, publicKey, params);
    }

    @Override
    protected boolean engineVerifyUsingDigest(final byte[] digestValue, final byte[] sigBytes) {
        // A signature whose length differs from the modulus byte length is rejected before any RSA
        // operation; for example, 255 bytes against a 256-byte modulus gives false.
        if (sigBytes.length != modulusLength) {
            return false;
        }

        byte[] encodedMessage = null;
        try {
            try {
                encodedMessage = primitive.verifyRecover(sigBytes);
            }
            catch (SignatureException e) {
                // A failure in the public-key operation is reported as a non-matching signature.
                return false;
            }
            // Only the salt length is taken from the salt buffer; this.encodedMessage serves as
            // scratch space for the check and is wiped afterwards along with the recovered block.
            return RsaPrimitiveUtil.pssVerify(
                digestValue, digest, maskGen, salt.length, encodedMessage, this.encodedMessage);
        }
        finally {
            SecureUtils.wipe(this.encodedMessage);
            SecureUtils.wipe(encodedMessage);
            encodedMessage = null;
        }
    }

    @Override
    protected boolean engineVerifyUsingDigest(
        byte[] digestValue, byte[] sigBytes,
        int offset, final int length) throws SignatureException {
        // Copies the signature slice so the two-argument form can check its length, then wipes the
        // copy.
        final byte[] extractedSigBytes = new byte[length];
        System.arraycopy(sigBytes, offset, extractedSigBytes, 0, length);
        try {
            return engineVerifyUsingDigest(digestValue, extractedSigBytes);
        }
        finally {
            SecureUtils.wipe(extractedSigBytes);
            sigBytes = null;
        }
    }
}
