package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * <code>CapiDsaPrivateKey</code> represents a reference to a Microsoft
 * DSA key pair.
 *
 **/
public final class CapiDsaPrivateKey extends CapiPrivateKey
implements DSAPrivateKey {

    /**
     * Not supported; the keying material of a CAPI key cannot be accessed.
     **/
    public DSAParams getParams() {
        // Throws on every call, so code that reads DSA parameters to size or check a key must not
        // be given a CAPI key.
        throw new RuntimeException("Caught an attempt to access the " +
                                   "keying material in a CapiPrivateKey");
    }

    /**
     * Not supported; the keying material of a CAPI key cannot be accessed.
     *
     * @see DSAPrivateKey
     **/
    public BigInteger getX() {
        throw new RuntimeException("Caught an attempt to access the " +
                                   "keying material in a CapiPrivateKey");
    }

    /**
     * Returns the algorithm name of this <code>CapiDsaPrivateKey</code>.
     */
    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * Creates a reference to a DSA key pair in an underlying cryptographic
     * service provider.
     */
    public CapiDsaPrivateKey(CryptKey cryptKey) {
        // The handle kept here is the only way to use the key; none of the accessors above return
        // its values.
        super(cryptKey);
    }

}
