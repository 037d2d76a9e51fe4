/*
 * Supplies DsaSignature with the name NONEwithDSA and the class name of the software
 * implementation, which signs the data with no digest.
 */
package com.solrator.toolkit.security.crypto.dsa;

/**
 * DSA signature algorithm "NONEwithDSA".
 */
public final class DsaWithNoneSignature extends DsaSignature
{
    public DsaWithNoneSignature()
    {
        super("NONEwithDSA", false, "com.solrator.toolkit.security.crypto.dsa.SoftwareDsaRawSignature");
    }
}
