/*
 * Fixes SHA-1 as the digest algorithm the RSA digest signature base is built with; nothing else
 * changes.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI RSA w/SHA-1 {@link java.security.Signature}.
 */
final class RsaSha1Signature extends RsaDigestSignature
{
    RsaSha1Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1); 
    }
}
