package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm with SHA-384 ("SHA384withECDSA").
 */
public final class EcdsaWithSha384Signature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithSha384Signature() {
        // Pairs the name with the software implementation that does the job.
        super("SHA384withECDSA", true, "com.solrator.toolkit.security.crypto.ec.Sha384Curve");
    }

}
