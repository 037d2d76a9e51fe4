package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;

/**
 * ECDSA signature algorithm with SHA-1 ("SHA1withECDSA").
 */
public final class EcdsaWithSha1Signature extends EcdsaSignature
{

    /**
     * Constructor.
     */
    public EcdsaWithSha1Signature()
    {
        // Pairs the ECDSA_SHA1 info with its name; noRandom is true as elsewhere.
        super(DigitalSignature.SignatureAlgorithmInfo.ECDSA_SHA1, "SHA1withECDSA", true);
    }

}
