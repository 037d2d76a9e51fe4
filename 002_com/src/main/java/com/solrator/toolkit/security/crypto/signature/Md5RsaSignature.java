package com.solrator.toolkit.security.crypto.signature;

/**
 * An implementation of the RSASSA-PKCS #1 v1.5 algorithm using the MD5 digest algorithm.
 */
public class Md5RsaSignature extends RsaPkcs1v1_5Signature {

    /**
     * Constructs an instance of this object.
     */
    public Md5RsaSignature() {
        // Passes true as giveDigestToRsa for this algorithm.
        super(DigitalSignature.SignatureAlgorithmInfo.MD5_RSA, "MD5/RSA", true);
    }
}
