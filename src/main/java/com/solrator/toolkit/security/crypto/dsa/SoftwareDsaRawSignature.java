package com.solrator.toolkit.security.crypto.dsa;

/**
 * Software DSA signature implementation; the data given is signed as it is (no digest).
 */
final class SoftwareDsaRawSignature extends SoftwareDsaSignature
{
    SoftwareDsaRawSignature() { super(null); }
}
