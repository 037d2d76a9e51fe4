package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm with SHA-224 ("SHA224withECDSA").
 */
public final class EcdsaWithSha224Signature extends EcdsaSignature
{

    /**
     * Constructor.
     */
    public EcdsaWithSha224Signature()
    {
        // Pairs the name with the software implementation that does the job.
        super("SHA224withECDSA", true, "com.solrator.toolkit.security.crypto.ec.Sha224Curve");
    }

}
