package com.solrator.toolkit.security.crypto.ec;

/**
 * ECDSA signature algorithm with SHA-1 ("SHA1withECDSA").
 */
public final class EcdsaWithSha1Signature extends EcdsaSignature
{

    /**
     * Constructor.
     */
    public EcdsaWithSha1Signature()
    {
        // Pairs the name with the software implementation that does the job.
        super("SHA1withECDSA", true, "com.solrator.toolkit.security.crypto.ec.Sha1Curve");
    }

}
