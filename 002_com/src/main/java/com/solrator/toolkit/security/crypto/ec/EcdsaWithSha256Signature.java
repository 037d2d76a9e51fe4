package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;

/**
 * ECDSA signature algorithm with SHA-256 ("SHA256withECDSA").
 */
public final class EcdsaWithSha256Signature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithSha256Signature() {
        // Pairs the ECDSA_SHA256 info with its name; noRandom is true as elsewhere.
        super(DigitalSignature.SignatureAlgorithmInfo.ECDSA_SHA256, "SHA256withECDSA", true);
    }

}
