/*
 * Base class for RSA signatures whose private-key step runs on a PKCS#11 device. It passes a new
 * DigestComputer to the parent as the engine, and it makes the three verification entry points
 * overridden here fail, so subclasses only add signing.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

abstract class AbstractPkcs11RsaSignature extends AbstractRsaSignature {

    AbstractPkcs11RsaSignature(DigitalSignatureImpl.DigestAlgorithmInfo digestAlgorithm, byte[] digestInfoHeader) {
        // Each instance builds its own DigestComputer, so no two signature objects share digest
        // state.
        super(digestAlgorithm, new DigestComputer(), digestInfoHeader);
    }

    /**
     * Declared final so no subclass can allow public-key init. It throws an unchecked
     * RuntimeException, not InvalidKeyException, so callers that catch only the declared exception
     * will not see it.
     */
    @Override
    protected final void engineInit(PublicKey publicKey, AlgorithmParameterSpec params) throws InvalidKeyException {
        throw new RuntimeException("Signature verification on a PKCS#11 hardware device is not supported.");
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] signature, byte[] expectedDigest) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

    @Override
    protected final boolean engineVerifyUsingDigest(byte[] signature, byte[] expectedDigest, int expectedDigestOffset, int expectedDigestLength) throws SignatureException {
        throw new SignatureException("Signature verification on a PKCS#11 hardware device is not supported");
    }

}
