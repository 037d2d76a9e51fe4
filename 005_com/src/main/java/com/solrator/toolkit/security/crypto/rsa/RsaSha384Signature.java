/*
 * Binds the PKCS #1 v1.5 signature base to the SHA-384 digest entry.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha384Signature extends RsaPkcs1SignatureImpl {
    RsaSha384Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384);
    }
}
