/*
 * Holds a SPEKE private exponent r with the prime and seed it was made for, read by key agreement
 * through getR and getParams. It has no encoded form: getEncoded and getFormat both return null.
 */
package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PrivateKey;

public class SPEKEPrivateKey implements PrivateKey {

    private BigInteger r;
    private SPEKEParameterSpec params;


    public SPEKEPrivateKey(BigInteger r, SPEKEParameterSpec params) {
        this.r = r;
        this.params = params;
    }

    public BigInteger getR() {
        return (this.r);
    }

    public SPEKEParameterSpec getParams() {
        return (this.params);
    }


    // From PrivateKey
    public String getAlgorithm() {
        return "SPEKE";
    }

    public byte[] getEncoded() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    /**
     * Prints only a placeholder for r, then the prime and seed.
     */
    public String toString() {
        String result = "";

        // The value of r is not printed. A null params throws NullPointerException.
        result += "R: <hidden>\n";
        result += params.toString() + "\n";

        return result;
    }

}
