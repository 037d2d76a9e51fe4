/*
 * Configures the RSA digest signature base with the SSL3_SHAMD5 digest information and nothing
 * else.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSsl3ShaMd5CapiSignature extends RsaDigestSignature
{
    RsaSsl3ShaMd5CapiSignature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5); 
    }
}
