package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm with SHA-256 ("SHA256withECDSA").
 */
public final class EcdsaWithSha256Signature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithSha256Signature() {
        // Pairs the name with the software implementation that does the job.
        super("SHA256withECDSA", true, "com.solrator.toolkit.security.crypto.ec.Sha256Curve");
    }

}
