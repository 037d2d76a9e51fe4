package com.solrator.toolkit.security.crypto.dsa;

/**
 * Software DSA signature implementation; digest SHA-224.
 */
final class SoftwareDsaSha224Signature extends SoftwareDsaSignature
{
    SoftwareDsaSha224Signature() { super(DigestAlgorithmInfo.SHA224); }
}
