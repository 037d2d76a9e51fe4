package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;

/**
 * ECDSA signature algorithm with SHA-384 ("SHA384withECDSA").
 */
public final class EcdsaWithSha384Signature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithSha384Signature() {
        // Pairs the ECDSA_SHA384 info with its name; noRandom is true as elsewhere.
        super(DigitalSignature.SignatureAlgorithmInfo.ECDSA_SHA384, "SHA384withECDSA", true);
    }

}
