/*
 * Base for RSA signatures that forwards mapping, name and smart-card preference to
 * DigitalSignature and creates implementations through RsaSignatureImpl.getInstance.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.crypto.rsa.RsaSignatureImpl;

public abstract class RsaSignature extends DigitalSignature {

    RsaSignature(AlgorithmMapping mapping, String algName, boolean preferSmartCard) {
        super(mapping, algName, preferSmartCard);
    }

    final DigitalSignatureImpl createImpl(String algName) throws RuntimeException {
        return RsaSignatureImpl.getInstance(algName);
    }

}
