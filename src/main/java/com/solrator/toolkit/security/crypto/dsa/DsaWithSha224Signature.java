/*
 * Supplies DsaSignature with the name SHA224withDSA and the class name of the software
 * implementation that digests with SHA-224.
 */
package com.solrator.toolkit.security.crypto.dsa;

/**
 * DSA signature algorithm "SHA224withDSA".
 */
public final class DsaWithSha224Signature extends DsaSignature
{
    public DsaWithSha224Signature()
    {
        super("SHA224withDSA", true, "com.solrator.toolkit.security.crypto.dsa.SoftwareDsaSha224Signature");
    }
}
