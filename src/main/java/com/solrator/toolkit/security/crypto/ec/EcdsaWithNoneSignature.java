package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm without message digest ("NONEwithECDSA").
 */
public final class EcdsaWithNoneSignature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithNoneSignature() {
        // No digest is applied: the data given is the digest value.
        super("NONEwithECDSA", false, "com.solrator.toolkit.security.crypto.ec.ECDSASignatureRaw");
    }

}
