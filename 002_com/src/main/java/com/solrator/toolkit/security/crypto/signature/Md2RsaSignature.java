package com.solrator.toolkit.security.crypto.signature;

/**
 * An implementation of the RSASSA-PKCS #1 v1.5 algorithm using the MD2 digest algorithm.
 */
public class Md2RsaSignature extends RsaPkcs1v1_5Signature {

    /**
     * Constructs an instance of this object.
     */
    public Md2RsaSignature() {
        // Passes true as giveDigestToRsa for this algorithm.
        super(DigitalSignature.SignatureAlgorithmInfo.MD2_RSA, "MD2/RSA", true);
    }
}
