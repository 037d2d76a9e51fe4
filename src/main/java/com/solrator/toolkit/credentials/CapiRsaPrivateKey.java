package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * Implements a private RSA key in a CAPI certificate store. It does not store any of
 * the keying material; instead, it refers to the CAPI key.
 */
public final class CapiRsaPrivateKey extends CapiPrivateKey implements RSAPrivateKey {

    public CapiRsaPrivateKey(CryptKey cryptKey) {
        super(cryptKey);
    }

    /**
     * Reported for both CALG_RSA_SIGN and CALG_RSA_KEYX keys, since getInstance maps both to this
     * class.
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Attempts to access the modulus will always fail.
     */
    public BigInteger getModulus() {
        // The keying material stays inside CAPI, so this can never be read.
        throw new RuntimeException("Caught an attempt to access the keying material in a CapiPrivateKey");
    }

    /**
     * Attempts to access the private exponent will always fail.
     */
    public BigInteger getPrivateExponent()  {
        throw new RuntimeException("Caught an attempt to access the keying material in a CapiPrivateKey");
    }
}
