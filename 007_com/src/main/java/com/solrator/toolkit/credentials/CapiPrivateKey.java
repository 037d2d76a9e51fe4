package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeyAlgorithms;
import com.solrator.toolkit.capi.KeyExchangeAlgorithms;
import com.solrator.toolkit.capi.SignatureAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.PrivateKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * <code>CapiPrivateKey</code> represents a reference to a Microsoft CAPI
 * key pair.
 *
 **/
public abstract class CapiPrivateKey implements PrivateKey {

    /**
     * Specifically disallow de-serialization of PrivateKey objects.
     **/
    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
                                                         IOException {

        throw new SecurityException("CAPI private keys cannot be de-serialized");
    }

    /**
     * Disallow serialization of <code>CapiPrivateKey</code> objects.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException {

        throw new SecurityException("CAPI private keys cannot be serialized");
    }

    /**
     * Return the algorithm name of this CAPI key.
     *
     * @return the algorithm name.
     */
    public abstract String getAlgorithm();

    /**
     * Throws NullPointerException after destroyCriticalData(), which clears cryptKey.
     */
    public CryptProvider getCryptProvider() {
      return cryptKey.getCryptProvider();
    }

    public CryptKey getCryptKey() {
        return cryptKey;
    }

    public final String getType() {
        return "CapiPrivateKey";
    }

    public final void destroyCriticalData() {
        // The provider is looked up before the key is closed and cleared, since it cannot be
        // reached afterwards; a second call finds cryptKey null and does nothing.
        CryptProvider cryptProvider = cryptKey != null ? cryptKey.getCryptProvider() : null;

        if (cryptKey != null) {
            cryptKey.close();
            cryptKey = null;
        }

        // Closed after the key that belongs to it.
        if (cryptProvider != null)
            cryptProvider.close();
    }

    /**
     * Not supported.
     **/
    public byte[] getEncoded() {
        return null;
    }

    /**
     * Not supported.
     **/
    public String getFormat() {
        return null;
    }

    /**
     * Creates a reference to a key pair in an underlying cryptographic
     * service provider (only the toolkit can create instances of this
     * class).
     */
    CapiPrivateKey(CryptKey cryptKey) {
        this.cryptKey = cryptKey;
    }


    public static CapiPrivateKey getInstance(CryptKey cryptKey) throws CapiException {
        // A null cryptKey throws NullPointerException here.
        KeyAlgorithms algorithm = cryptKey.getAlgorithm();


        // Compared by reference against the shared constants; signature and key exchange
        // algorithms of one family map to the same key class.
        if (algorithm == SignatureAlgorithms.CALG_RSA_SIGN ||
            algorithm == KeyExchangeAlgorithms.CALG_RSA_KEYX)
            return new CapiRsaPrivateKey(cryptKey);
        else if (algorithm == SignatureAlgorithms.CALG_DSS_SIGN ||
                 algorithm == KeyExchangeAlgorithms.CALG_DH_SF)
            return new CapiDsaPrivateKey(cryptKey);
        else
            throw new CapiException(
                "The given key type has key algorithm " +
                algorithm +
                " which has no associated private key type");

    }

    /**
     * Transient, and serialization is refused anyway by writeObject and readObject.
     */
    private transient CryptKey cryptKey;

}
