package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 encoding} for the RSA-SHA384 signature algorithms.
 * 
 *
 */
final class Sha384PkcsDigestEncoding extends PkcsDigestEncoding {

    /**
     * Pairs the SHA-384 digest info with the SHA-384 DigestInfo prefix.
     */
    Sha384PkcsDigestEncoding() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384, PkcsDigestEncoding.sha384Prefix);
    }
}
