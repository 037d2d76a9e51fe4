package com.solrator.toolkit.security.crypto.dsa;

/**
 * Software DSA signature implementation; digest SHA-256.
 */
final class SoftwareDsaSha256Signature extends SoftwareDsaSignature
{
    SoftwareDsaSha256Signature() { super(DigestAlgorithmInfo.SHA256); }
}
