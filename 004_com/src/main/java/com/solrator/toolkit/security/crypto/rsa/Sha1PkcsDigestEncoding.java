package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 digest encoding} for the RSA-SHA1 signature algorithm.
 *
 */
final class Sha1PkcsDigestEncoding extends PkcsDigestEncoding {
    /**
     * Pairs the SHA-1 digest info with the SHA-1 DigestInfo prefix.
     */
    Sha1PkcsDigestEncoding(){
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1, PkcsDigestEncoding.sha1Prefix);
    }

}
