package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm with SHA-512 ("SHA512withECDSA").
 */
public final class EcdsaWithSha512Signature extends EcdsaSignature {

    /**
     * Constructor.
     */
    public EcdsaWithSha512Signature() {
        // Pairs the name with the software implementation that does the job.
        super("SHA512withECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSha512Signature");
    }

}
