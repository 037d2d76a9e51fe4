/*
 * Fixes MD5 as the digest algorithm the RSA digest signature base is built with.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI RSA/MD5 {@link java.security.Signature}.
 */
final class RsaMd5Signature extends RsaDigestSignature
{
    RsaMd5Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.MD5); 
    }
}
