/*
 * Fixes SHA-224 as the digest algorithm handed to the DSA digest signature base; nothing else is
 * configured.
 */
package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI DSA w/SHA-224 {@link java.security.Signature}.
 */
final class DsaSha224Signature extends DsaDigestSignature
{
    DsaSha224Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224); 
    }
}
