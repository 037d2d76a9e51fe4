package com.solrator.toolkit.security.crypto.signature;

/**
 * Passes false as giveDigestToRsa, unlike the PKCS #1 v1.5 subclasses.
 */
public final class RawSslRsaSignature //
        extends RsaSignature {

    /**
     * Constructs an instance of this object.
     */
    public RawSslRsaSignature() {
        super(DigitalSignature.SignatureAlgorithmInfo.SSL_RSA, "RAWSSL/RSA", false);
    }

}
