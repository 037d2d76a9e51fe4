/*
 * Holds a SPEKE public value q, which the key pair generator sets to s^r mod p, along with its
 * prime and seed. Key agreement raises q to the peer's r and checks that the parameters match. Its
 * encoded form and format are null.
 */
package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PublicKey;

public class SPEKEPublicKey implements PublicKey {

    private BigInteger q;
    private SPEKEParameterSpec params;


    public SPEKEPublicKey(BigInteger q, SPEKEParameterSpec params) {
        this.q = q;
        this.params = params;
    }

    public BigInteger getQ() {
        return (this.q);
    }

    public SPEKEParameterSpec getParams() {
        return (this.params);
    }


    //From PublicKey
    public String getAlgorithm() {
        return "SPEKE";
    }

    public byte[] getEncoded() {
        return null;
    }

    public String getFormat() {
        return null;
    }

    public String toString() {
        String result = "";

        result += "Q: " + q.toString(16) + "\n";
        result += params.toString() + "\n";

        return result;
    }
}
