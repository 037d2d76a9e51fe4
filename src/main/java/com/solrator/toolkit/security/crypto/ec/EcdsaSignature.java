package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignature;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * Base class for the ECDSA signature algorithms. The signature operations are
 * delegated to a <code>DigitalSignatureImpl</code>.
 */
public abstract class EcdsaSignature extends DigitalSignature {

    /**
     * The constructor for the EC signature class.
     * 
     * @param algorithm
     *            Signature algorithm name.
     * @param hashOnSign
     *            Whether the implementation digests the data itself.
     * @param defaultImpl
     *            The software implementation used for EC keys in memory.
     */
    EcdsaSignature(String algorithm, boolean hashOnSign, String defaultImpl) {
        // The constructor is package-private, so only variants in this package can extend this
        // class. No PKCS #11 or MS-CAPI implementation is named.
        super(algorithm, hashOnSign, defaultImpl, null, null);
    }

    /**
     * @return An EC implementation.
     */
    @Override
    final protected DigitalSignatureImpl getDigitalSignatureImpl(String providerName) throws RuntimeException {
        // Declared final so every ECDSA variant instantiates its implementation the same way;
        // subclasses choose only the name, the digest flag and the implementation.
        return ECDSASignatureBase.instantiate(providerName);
    }

}
