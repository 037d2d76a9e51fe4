/*
 * Binds the PKCS #1 v1.5 signature base to the SHA-256 digest entry.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha256Signature extends RsaPkcs1SignatureImpl {
    RsaSha256Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256);
    }
}
