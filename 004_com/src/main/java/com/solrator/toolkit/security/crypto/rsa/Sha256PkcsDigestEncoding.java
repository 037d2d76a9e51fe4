package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 encoding} for the RSA-SHA256 signature algorithm.
 * 
 *
 */
final class Sha256PkcsDigestEncoding extends PkcsDigestEncoding {

    /**
     * Pairs the SHA-256 digest info with the SHA-256 DigestInfo prefix.
     */
    Sha256PkcsDigestEncoding() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256, PkcsDigestEncoding.sha256Prefix);
    }

}
