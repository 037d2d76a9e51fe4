package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;

/**
 * ECDSA signature algorithm with SHA-224 ("SHA224withECDSA").
 */
public final class EcdsaWithSha224Signature extends EcdsaSignature
{

    /**
     * Constructor.
     */
    public EcdsaWithSha224Signature()
    {
        // Pairs the ECDSA_SHA224 info with its name; noRandom is true as elsewhere.
        super(DigitalSignature.SignatureAlgorithmInfo.ECDSA_SHA224, "SHA224withECDSA", true);
    }

}
