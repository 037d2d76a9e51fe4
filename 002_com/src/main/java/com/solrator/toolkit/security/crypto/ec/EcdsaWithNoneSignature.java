package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;

/**
 * ECDSA signature algorithm without message digest ("NONEwithECDSA").
 */
public final class EcdsaWithNoneSignature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithNoneSignature() {
        // No digest is applied; as with the other variants, noRandom is true.
        super(DigitalSignature.SignatureAlgorithmInfo.ECDSA_NONE, "NONEwithECDSA", true);
    }

}
