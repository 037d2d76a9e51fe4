package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm with the digest recommended for the curve ("RECOMMENDEDwithECDSA");
 * the digest is chosen from the field size of the key's curve.
 */
public final class EcdsaWithRecommendedSignature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithRecommendedSignature() {
        super("RECOMMENDEDwithECDSA", true, "com.solrator.toolkit.security.crypto.ec.ECDSASignature");
    }

}
