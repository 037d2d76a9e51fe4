package com.solrator.toolkit.security.crypto.signature;

/**
 * A signature algorithm that reports the digest value of the data it signed or verified.
 */
public interface ExtendedSignature
{
    /**
     * Returns the digest value of the data that was signed, or to be verified.
     *
     * @return the digest value; null if none is available yet.
     */
    byte[] getDigest();
}
