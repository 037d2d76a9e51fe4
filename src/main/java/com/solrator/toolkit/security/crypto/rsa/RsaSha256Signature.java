/*
 * Fixes SHA-256 as the digest algorithm passed to the RSA digest signature base; nothing else is
 * set.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI RSA w/SHA-256 {@link java.security.Signature}.
 */
final class RsaSha256Signature extends RsaDigestSignature
{
    RsaSha256Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256); 
    }
}
