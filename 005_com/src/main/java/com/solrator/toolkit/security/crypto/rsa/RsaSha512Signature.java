/*
 * Binds the PKCS #1 v1.5 signature base to the SHA-512 digest entry.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha512Signature extends RsaPkcs1SignatureImpl {
    RsaSha512Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512);
    }
}
