/*
 * Algorithm parameters engine that keeps no state. Both encoding getters, the spec getter and
 * engineToString return null, and all three init overloads accept any input without reading it.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * Algorithm parameters placeholder for Keychain key agreement; the engine methods perform no operation.
 */
public class KeyAgreementKeychainAlgorithmParameters extends AlgorithmParametersSpi
{

    // protected methods

    protected byte[] engineGetEncoded() throws IOException
    { 

        // The method returns null rather than an encoding or an IOException.
        return null;
    }

    protected byte[] engineGetEncoded(String format) throws IOException
    { 

        return null;
    }

    protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec(Class<T> paramSpec) throws InvalidParameterSpecException
    { 

        // The method returns null for every requested spec class instead of throwing
        // InvalidParameterSpecException.
        return null;
    }

    protected void engineInit(byte[] param) throws IOException
    { 

    }

    protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException
    { 

    }

    protected void engineInit(byte[] param, String format) throws IOException
    { 

    }

    protected String engineToString()
    { 

        // The method returns null rather than a description of the parameters.
        return null;
    }

}
