package com.solrator.toolkit.security.crypto.dsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * Base class for the DSA signature algorithms; the operations are delegated to the DSA
 * implementation chosen for the class of the key.
 */
public abstract class DsaSignature extends DigitalSignature
{
    DsaSignature(String algorithm, boolean hashOnSign, String defaultImpl)
    {
        // No PKCS #11 or MS-CAPI implementation is named for these algorithms.
        super(algorithm, hashOnSign, defaultImpl, null, null);
    }

    protected final DigitalSignatureImpl getDigitalSignatureImpl(String implClassName)
        throws RuntimeException
    {
        return SoftwareDsaSignature.createImplementation(implClassName);
    }
}
