/*
 * Registers RSA-PSS under the pss mapping with preferSmartCard true and handles its parameters.
 * generateDefaultParameters returns one shared spec, and assertParametersValid rejects any spec
 * that is not an RsaPssParameterSpec. toAlgorithmParameters converts a spec into opaque
 * AlgorithmParameters from a provider looked up by name, and loadClass resolves a class by name
 * for the error message.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class RsaPssSignature extends RsaSignature {
    /**
     * The same instance is returned by every generateDefaultParameters call.
     */
    private static final RsaPssParameterSpec defaultParameterSpec = new RsaPssParameterSpec();

    public RsaPssSignature() {
        super(AlgorithmMapping.pss, "RSA-PSS", true);
    }

    protected AlgorithmParameterSpec generateDefaultParameters() {
        return(defaultParameterSpec);
    }

    /**
     * Loaded lazily, only when an error message needs the class name, and then cached in this
     * static field.
     */
    static Class rsaPssSpecClass;
    protected void assertParametersValid(AlgorithmParameterSpec parameterSpec) throws InvalidAlgorithmParameterException {
        if (!(parameterSpec instanceof RsaPssParameterSpec))
            throw new InvalidAlgorithmParameterException("Unsupported RSA-PSS parameter specification; This RSA-PSS algorithm implementation only supports the following RSA-PSS algorithm parameter specifications: ['" +(rsaPssSpecClass == null ? (rsaPssSpecClass = loadClass("com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec")) : rsaPssSpecClass).getName() +"'], found: '" +parameterSpec.getClass().getName()+ "'");
    }

    protected AlgorithmParameters toAlgorithmParameters(AlgorithmParameterSpec parameterSpec) {
        // A null spec yields null without any provider lookup.
        if (parameterSpec == null) return(null);

        AlgorithmParameters algParameters = null;
        try {
            // GeneralSecurityException covers both a missing algorithm and a missing provider, and
            // both become an unchecked SecurityException.
            algParameters = AlgorithmParameters.getInstance("RSA-PSS","Entrust");
        } catch (GeneralSecurityException e) {
            throw new SecurityException("Unable to find an RSA-PSS AlgorithmParameters implementation; please ensure that the Entrust and IAIK providers are installed: " + e.toString());
        }

        try {
            // An init failure is turned into an unchecked RuntimeException.
            algParameters.init(parameterSpec);
        } catch (InvalidParameterSpecException e) {
            throw new RuntimeException("Logic Error: Failed while converting between transparent and opaque RSA-PSS algorithm parameter representations, please report this problem to Entrust");
        }
        return algParameters;
    }

    //--- helper methods

    static Class loadClass(String className) {
        // Converts ClassNotFoundException into NoClassDefFoundError.
        try {
            return(Class.forName(className));

        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

} // endclass: RsaPssSignature
