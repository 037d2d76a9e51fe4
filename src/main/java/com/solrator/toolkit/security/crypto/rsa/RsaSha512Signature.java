/*
 * Fixes SHA-512 as the digest algorithm passed to the RSA digest signature base; nothing else is
 * set.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI RSA w/SHA-512 {@link java.security.Signature}.
 */
final class RsaSha512Signature extends RsaDigestSignature
{
    RsaSha512Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512); 
    }
}
