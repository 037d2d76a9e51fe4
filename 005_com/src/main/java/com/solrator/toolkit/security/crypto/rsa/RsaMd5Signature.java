/*
 * Binds the PKCS #1 v1.5 signature base to the MD5 digest entry, used in each DigestInfo.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MD5 with RSA signature.
 * 
 */
final class RsaMd5Signature extends RsaPkcs1SignatureImpl {
    RsaMd5Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5);
    }
}
