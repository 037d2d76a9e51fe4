/*
 * Fixes SHA-384 as the digest algorithm passed to the RSA digest signature base; nothing else is
 * set.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI RSA w/SHA-384 {@link java.security.Signature}.
 */
final class RsaSha384Signature extends RsaDigestSignature
{
    RsaSha384Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384); 
    }
}
