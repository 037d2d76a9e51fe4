/*
 * Runs DSA parameter generation once, in the constructor, and keeps p, q and g for the getters.
 * Any failure becomes a UserFatalException naming the requested size. The getters return the
 * stored arrays themselves, so a caller that alters one alters what later callers see.
 */
package com.solrator.toolkit.pkcs11;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.util.CryptoUtils;

import java.security.AlgorithmParameterGenerator;
import java.security.spec.DSAParameterSpec;

/**
 * Fresh DSA domain parameters of a given prime size, as the unsigned big-endian values a PKCS#11
 * key pair template takes.
 */
class DSAParams
{
    private byte[] p;
    private byte[] q;
    private byte[] g;

    DSAParams(int primeBits)
        throws UserFatalException
    {
        try
        {
            AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DSA");
            // Which prime sizes are accepted depends on the installed provider; a rejected size
            // throws and is reported below.
            generator.init(primeBits);
            DSAParameterSpec spec = generator.generateParameters().getParameterSpec(DSAParameterSpec.class);
            p = CryptoUtils.getMagnitude(spec.getP());
            q = CryptoUtils.getMagnitude(spec.getQ());
            g = CryptoUtils.getMagnitude(spec.getG());
        }
        catch (Exception e)
        {
            // The catch covers provider lookup, init and spec conversion alike, so the cause shows
            // which step failed.
            throw new UserFatalException("Unable to generate DSA parameters of " + primeBits + " bits", e);
        }
    }

    byte[] getP()
    {
        return p;
    }

    byte[] getQ()
    {
        return q;
    }

    byte[] getG()
    {
        return g;
    }
}
