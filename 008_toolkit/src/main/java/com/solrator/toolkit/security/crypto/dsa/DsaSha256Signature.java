/*
 * Fixes SHA-256 as the digest algorithm handed to the DSA digest signature base; the constructor
 * sets nothing else.
 */
package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * MS-CAPI DSA w/SHA-256 {@link java.security.Signature}.
 */
final class DsaSha256Signature extends DsaDigestSignature
{
    DsaSha256Signature()
    {
        super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256); 
    }
}
