package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 digest encoding} for the RSA-MD5 signature algorithm.
 * 
 *
 */
final class Md5PkcsDigestEncoding extends PkcsDigestEncoding {

    /**
     * Pairs the MD5 digest info with the MD5 DigestInfo prefix.
     */
    Md5PkcsDigestEncoding() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5, PkcsDigestEncoding.md5Prefix);
    }

}
