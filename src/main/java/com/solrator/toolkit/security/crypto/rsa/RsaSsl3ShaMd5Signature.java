/*
 * Builds the RSA digest signature base with SSL3_SHAMD5 digest information, the same setting
 * RsaSsl3ShaMd5CapiSignature uses.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI RSA w/MD5/SHA-1 (ssl3) {@link java.security.Signature}.
 */
final class RsaSsl3ShaMd5Signature extends RsaDigestSignature
{
    RsaSsl3ShaMd5Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5); 
    }
}
