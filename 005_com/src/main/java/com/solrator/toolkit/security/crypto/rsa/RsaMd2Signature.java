/*
 * Binds the PKCS #1 v1.5 signature base to the MD2 digest entry, used in each DigestInfo.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MD2 with RSA signature.
 * 
 */
final class RsaMd2Signature extends RsaPkcs1SignatureImpl {
    RsaMd2Signature() {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD2);
    }
}
