package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 encoding} for the RSA-SHA512 signature algorithm.
 * 
 *
 */
final class Sha512PkcsDigestEncoding extends PkcsDigestEncoding {

    /**
     * Pairs the SHA-512 digest info with the SHA-512 DigestInfo prefix.
     */
    Sha512PkcsDigestEncoding() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512, PkcsDigestEncoding.sha512Prefix);
    }
}
