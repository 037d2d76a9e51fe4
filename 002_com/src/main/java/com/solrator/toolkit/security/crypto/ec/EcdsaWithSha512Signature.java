package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;

/**
 * ECDSA signature algorithm with SHA-512 ("SHA512withECDSA").
 */
public final class EcdsaWithSha512Signature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithSha512Signature() {
        // Pairs the ECDSA_SHA512 info with its name; noRandom is true as elsewhere.
        super(DigitalSignature.SignatureAlgorithmInfo.ECDSA_SHA512, "SHA512withECDSA", true);
    }

}
