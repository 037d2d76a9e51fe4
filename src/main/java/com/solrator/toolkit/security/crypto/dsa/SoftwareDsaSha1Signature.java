package com.solrator.toolkit.security.crypto.dsa;

/**
 * Software DSA signature implementation; digest SHA-1.
 */
final class SoftwareDsaSha1Signature extends SoftwareDsaSignature
{
    SoftwareDsaSha1Signature() { super(DigestAlgorithmInfo.SHA1); }
}
