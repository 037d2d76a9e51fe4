/*
 * Supplies DsaSignature with the name SHA1withDSA and the class name of the software
 * implementation that digests with SHA-1.
 */
package com.solrator.toolkit.security.crypto.dsa;

/**
 * DSA signature algorithm "SHA1withDSA".
 */
public final class DsaWithSha1Signature extends DsaSignature
{
    public DsaWithSha1Signature()
    {
        super("SHA1withDSA", true, "com.solrator.toolkit.security.crypto.dsa.SoftwareDsaSha1Signature");
    }
}
