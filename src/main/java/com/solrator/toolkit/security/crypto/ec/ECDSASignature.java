/*
 * Signs and verifies with ECDSA, choosing the message digest from the key's curve rather than
 * fixing it at construction. Each engineInit runs the base initialisation first, then reads the
 * field size from the resulting parameters and sets a matching SHA digest.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;

/**
 * <p>
 * EC DSA with the digest algorithm chosen from the curve's field size.
 * </p>
 */
final class ECDSASignature extends ECDSASignatureBase {

    static DigitalSignatureImpl.DigestAlgorithmInfo selectDigestAlgorithm(final int fieldSize) {
        DigitalSignatureImpl.DigestAlgorithmInfo algorithmInfo;
        // Field sizes of 1 to 223 bits give SHA-1, 224 to 255 give SHA-224, 256 to 383 give
        // SHA-256, 384 to 511 give SHA-384, and anything larger gives SHA-512. A size of 0 or less
        // fails the first test and lands on SHA-224. So 163 gives SHA-1 and 521 gives SHA-512.
        if (fieldSize > 0 && fieldSize < 224)
            algorithmInfo = DigitalSignatureImpl.DigestAlgorithmInfo.SHA1;
        else if (fieldSize < 256)
            algorithmInfo = DigitalSignatureImpl.DigestAlgorithmInfo.SHA224;
        else if (fieldSize < 384)
            algorithmInfo = DigitalSignatureImpl.DigestAlgorithmInfo.SHA256;
        else if (fieldSize < 512)
            algorithmInfo = DigitalSignatureImpl.DigestAlgorithmInfo.SHA384;
        else
            algorithmInfo = DigitalSignatureImpl.DigestAlgorithmInfo.SHA512;
        return algorithmInfo;
    }

    ECDSASignature() {
        // No digest is given to the base here; it is set only in engineInit, once the curve is
        // known.
        super(null);
    }

    /** {@inheritDoc} */
    @Override
    protected void engineInit(final PublicKey appKey, final AlgorithmParameterSpec params) throws InvalidKeyException {
        super.engineInit(appKey, params);
        // Runs after super.engineInit because it reads this.params, which that call is relied on
        // to set from the key and parameters.
        setDigestAlgInfo(selectDigestAlgorithm(this.params.getCurve().getField().getFieldSize()));
    }

    /** {@inheritDoc} */
    @Override
    protected void engineInit(final PrivateKey appKey, final AlgorithmParameterSpec params) throws InvalidKeyException {
        super.engineInit(appKey, params);
        setDigestAlgInfo(selectDigestAlgorithm(this.params.getCurve().getField().getFieldSize()));
    }
}
