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
     * @param algId
     *            The signature algorithm information.
     * @param algorithm
     *            Signature algorithm name.
     * @param noRandom
     *            Flag passed on to <code>DigitalSignature</code>.
     */
    EcdsaSignature(DigitalSignature.SignatureAlgorithmInfo algId, String algorithm, boolean noRandom) {
        // The constructor is package-private, so only variants in this package can extend this
        // class.
        super(algId, algorithm, noRandom);
    }

    /**
     * @return An EC implementation.
     */
    @Override
    final protected DigitalSignatureImpl getDigitalSignatureImpl(String providerName) throws RuntimeException {
        // Declared final so every ECDSA variant uses the EcdsaSoftSignature implementation;
        // subclasses choose only the algorithm info, the name and the noRandom flag.
        return EcdsaSoftSignature.createInstance(providerName);
    }

}
