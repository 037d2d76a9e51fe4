/*
 * Supplies DsaSignature with the name SHA256withDSA and the class name of the software
 * implementation that digests with SHA-256.
 */
package com.solrator.toolkit.security.crypto.dsa;

/**
 * DSA signature algorithm "SHA256withDSA".
 */
public final class DsaWithSha256Signature extends DsaSignature
{
    public DsaWithSha256Signature()
    {
        super("SHA256withDSA", true, "com.solrator.toolkit.security.crypto.dsa.SoftwareDsaSha256Signature");
    }
}
