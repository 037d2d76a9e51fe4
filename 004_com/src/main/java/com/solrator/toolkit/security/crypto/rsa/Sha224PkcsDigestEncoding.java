package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link PkcsDigestEncoding PKCS#1v1.5 encoding} for the RSA-SHA224 signature algorithm.
 * 
 *
 */
final class Sha224PkcsDigestEncoding extends PkcsDigestEncoding {

    /**
     * Pairs the SHA-224 digest info with the SHA-224 DigestInfo prefix.
     */
    Sha224PkcsDigestEncoding() {
            super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224, PkcsDigestEncoding.sha224Prefix);
    }

}
