/*
 * Configures SPECIFIEDwithECDSA on top of the EcdsaSignature base. The constructor names the
 * algorithm and its implementation class. The three protected methods supply default parameters,
 * validate parameters they are given, and turn parameters into AlgorithmParameters of the same
 * algorithm. The default spec names SHA-1, and validation accepts only
 * EcdsaWithSpecifiedParameterSpec.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * ECDSA signature algorithm with the digest named in its parameters ("SPECIFIEDwithECDSA"). Only
 * {@link EcdsaWithSpecifiedParameterSpec} parameters are accepted; without them a signature is
 * made with SHA-1.
 */
public final class EcdsaWithSpecifiedSignature extends EcdsaSignature {

    /**
     * This single instance is returned to every caller.
     */
    private static final EcdsaWithSpecifiedParameterSpec defaultParameterSpec =
        new EcdsaWithSpecifiedParameterSpec(AlgorithmID.MessageDigestAlgs.id_sha1);

    /**
     * Constructor.
     */
    public EcdsaWithSpecifiedSignature() {
        // true means that the implementation digests the data itself, as described by the base
        // constructor.
        super("SPECIFIEDwithECDSA", true, "com.solrator.toolkit.security.crypto.ec.EcdsaSpecifiedSignature");
    }

    protected AlgorithmParameterSpec generateDefaultParameters() {
        // The same static instance is returned on every call; no copy is made.
        return defaultParameterSpec;
    }

    protected void assertParametersValid(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // instanceof is false for null, so a null spec is rejected too, and the message then
        // reports null.
        if (!(params instanceof EcdsaWithSpecifiedParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unsupported SPECIFIEDwithECDSA parameter specification;"
                + " supported: ['" + EcdsaWithSpecifiedParameterSpec.class.getName() + "'], found: '"
                + (params == null ? null : params.getClass().getName()) + "'");
        }
    }

    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec params) {
        // No parameters yield no AlgorithmParameters rather than an exception.
        if (params == null) {
            return null;
        }
        AlgorithmParameters algParams;
        try {
            // Both lookup failures become unchecked exceptions. A missing algorithm in the named
            // provider is reported as tampering, and an absent provider as missing.
            algParams = AlgorithmParameters.getInstance("SPECIFIEDwithECDSA", "Entrust");
        } catch (NoSuchAlgorithmException e) {
            throw new EntrustProviderTamperedException(AlgorithmParameters.class.getSimpleName(), e);
        } catch (NoSuchProviderException e) {
            throw new EntrustProviderMissingException();
        }
        try {
            // Init failing here means a spec type it does not support, which is reported as a
            // logic error instead of a checked exception.
            algParams.init(params);
        } catch (InvalidParameterSpecException e) {
            throw new EntrustLogicError("Failed while converting between transparent and opaque "
                + "SPECIFIEDwithECDSA algorithm parameter representations", e);
        }
        return algParams;
    }

}
