package com.solrator.toolkit.security.crypto.signature;

/**
 * An abstract class for an implementation of the RSASSA-PKCS #1 v1.5 algorithm.
 */
public abstract class RsaPkcs1v1_5Signature extends RsaSignature {
    /**
     * Package-private, so only subclasses in this package set the algorithm and flag.
     */
    RsaPkcs1v1_5Signature(DigitalSignature.SignatureAlgorithmInfo sigAlgInfo, final String jcaAlgName, boolean giveDigestToRsa) {
        super(sigAlgInfo, jcaAlgName, giveDigestToRsa);
    }
}
