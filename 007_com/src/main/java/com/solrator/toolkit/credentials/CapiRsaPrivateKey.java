package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * <code>CapiRsaPrivateKey</code> represents a reference to a Microsoft
 * RSA key pair.
 *
 **/
public final class CapiRsaPrivateKey extends CapiPrivateKey
implements RSAPrivateKey {

    /**
     * Not supported; the keying material of a CAPI key cannot be accessed.
     *
     * @see RSAPrivateKey
     **/
    public BigInteger getPrivateExponent() {
        // Throws on every call, whatever the state of the key.
        throw new RuntimeException("Caught an attempt to access the " +
                                   "keying material in a CapiPrivateKey");
    }

    /**
     * Not supported; the keying material of a CAPI key cannot be accessed.
     *
     * @see RSAKey
     **/
    public BigInteger getModulus() {
        // Throws even for the modulus, although it is public, so callers cannot read the key size
        // from a CAPI RSA key this way.
        throw new RuntimeException("Caught an attempt to access the " +
                                   "keying material in a CapiPrivateKey");
    }

    /**
     * Returns the algorithm name of this <code>CapiRsaPrivateKey</code>.
     */
    public String getAlgorithm() {
        return "RSA";
    }

    /**
     * Creates a reference to a RSA key pair in an underlying cryptographic
     * service provider.
     */
    public CapiRsaPrivateKey(CryptKey cryptKey) {
        super(cryptKey);
    }

}
