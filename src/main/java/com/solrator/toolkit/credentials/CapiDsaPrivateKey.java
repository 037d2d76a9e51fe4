package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * Implements a private DSA key in a CAPI certificate store. It does not store any of
 * the keying material; instead, it refers to the CAPI key.
 */
public final class CapiDsaPrivateKey extends CapiPrivateKey implements DSAPrivateKey {

    public CapiDsaPrivateKey(CryptKey cryptKey) {
        super(cryptKey);
    }

    /**
     * Fixed name: getInstance also builds this class for CALG_DH_SF exchange keys, and those
     * report "DSA" too.
     */
    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * Attempts to access the private key value will always fail.
     */
    public BigInteger getX() {
        throw new RuntimeException("Caught an attempt to access the keying material in a CapiPrivateKey");
    }

    /**
     * Attempts to access the DSAParams object will always fail.
     */
    public DSAParams getParams() {
        // The DSA parameters also stay inside CAPI and cannot be read.
        throw new RuntimeException("Caught an attempt to access the keying material in a CapiPrivateKey");
    }
}
