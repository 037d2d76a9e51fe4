/*
 * Binds the PKCS #1 v1.5 signature base to the SHA-1 digest entry, used in each DigestInfo.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * SHA-1 with RSA signature.
 * 
 */
final class RsaSha1Signature extends RsaPkcs1SignatureImpl {
    RsaSha1Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1);
    }
}
