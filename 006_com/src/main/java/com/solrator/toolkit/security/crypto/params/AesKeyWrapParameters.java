/*
 * Holds AES key-wrap parameters, which consist only of an initial value, for the JCA
 * AlgorithmParameters framework. The encoded form is the raw initial-value bytes, accepted and
 * produced only under the format name RAW, compared case-insensitively. A spec can be read back as
 * a fresh AesKeyWrapParameterSpec. One of the engineInit methods must run before the getters,
 * because they read the spec that init stores.
 */
package com.solrator.toolkit.security.crypto.params;

import com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec;

import iaik.utils.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public final class AesKeyWrapParameters extends AlgorithmParametersSpi {

    private AesKeyWrapParameterSpec parameterSpec;

    /**
     * Class of AesKeyWrapParameterSpec, loaded on the first engineGetParameterSpec call and then
     * cached across all instances.
     */
    static Class specClass;

    protected void engineInit(byte[] params) throws IOException {
        if (params == null) {
            throw new IllegalArgumentException("encoded parameters cannot be null");
        }
        parameterSpec = new AesKeyWrapParameterSpec(params);
    }

    protected void engineInit(byte[] params, String format) throws IOException {
        if (!"RAW".equalsIgnoreCase(format)) {
            throw new IOException("Only the following encoding formats are supported ['RAW']");
        }
        engineInit(params);
    }

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
        if (paramSpec instanceof AesKeyWrapParameterSpec) {
            AesKeyWrapParameterSpec aksps = (AesKeyWrapParameterSpec) paramSpec;
            // A new spec is built from the initial value rather than keeping the caller's object.
            parameterSpec = new AesKeyWrapParameterSpec(aksps.getInitialValue());
            return;
        } else {
            throw new InvalidParameterSpecException("Parameter must be an AesKeyWrapParameterSpec");
        }
    }

    protected byte[] engineGetEncoded() throws IOException {
        return parameterSpec.getInitialValue();
    }

    protected byte[] engineGetEncoded(String format) throws IOException {
        if (!"RAW".equalsIgnoreCase(format)) {
            throw new IOException("Only the following encoding formats are supported ['RAW']");
        }
        return engineGetEncoded();
    }

    protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
        // Accepts AesKeyWrapParameterSpec itself or any subclass of it; a null class falls through
        // to the exception, whose message then ends in null.
        if (paramSpec != null && (specClass == null ? (specClass = loadClass("com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec")) : specClass).isAssignableFrom(paramSpec)) {
            return new AesKeyWrapParameterSpec(parameterSpec.getInitialValue());
        } else {
            throw new InvalidParameterSpecException(new StringBuffer().append("Cannot convert to class ").append(paramSpec).toString());
        }
    }

    protected String engineToString() {
        return "initial value: " + Util.toString(parameterSpec.getInitialValue());
    }

    /**
     * A missing class becomes an error rather than a checked exception, since the callers declare
     * none.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
