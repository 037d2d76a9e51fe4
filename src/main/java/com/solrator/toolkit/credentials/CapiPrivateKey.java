/*
 * Base class for private keys that reference a CAPI key handle instead of holding key material.
 * getInstance picks the RSA or DSA subclass from the handle's algorithm, and destroyCriticalData
 * closes both the handle and its provider. Serialization is refused in both directions.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeyAlgorithms;
import com.solrator.toolkit.capi.KeyExchangeAlgorithms;
import com.solrator.toolkit.capi.SignatureAlgorithms;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Super class for private keys. <P>
 */
public abstract class CapiPrivateKey implements EntrustPrivateKey {
    
   
    /**
     * Both the RSA signature and RSA key-exchange algorithms map to CapiRsaPrivateKey. DSS signing
     * and CALG_DH_SF map to CapiDsaPrivateKey. Any other algorithm throws a CapiException that
     * names it.
     */
    public static CapiPrivateKey getInstance(CryptKey key) throws CapiException {
        KeyAlgorithms keyAlgorithm = key.getAlgorithm();
        if ((keyAlgorithm == SignatureAlgorithms.CALG_RSA_SIGN) || (keyAlgorithm == KeyExchangeAlgorithms.CALG_RSA_KEYX)) {
       		return new CapiRsaPrivateKey(key);
       	} else if ((keyAlgorithm == SignatureAlgorithms.CALG_DSS_SIGN) || (keyAlgorithm == KeyExchangeAlgorithms.CALG_DH_SF)) {
       		return new CapiDsaPrivateKey(key);
        }
        throw new CapiException("The given key type has key algorithm " + keyAlgorithm + " which has no associated private key type");
    }

    private transient CryptKey cryptKey;
    
    CapiPrivateKey(CryptKey cryptKey) {
        this.cryptKey = cryptKey;
    }

    public String getFormat() {
	    return null;
    }

    public byte[] getEncoded() {
	    return null;
    }

    /**
     * Clears references and closes resources used by key. 
     */
    public final void destroyCriticalData() {
	    // The provider is read before the key is closed and nulled, because afterwards it can no
	    // longer be reached through cryptKey. A second call finds cryptKey null and closes
	    // nothing.
	    CryptProvider cryptProvider = cryptKey != null ? cryptKey.getCryptProvider() : null;
		if (cryptKey != null) {
			cryptKey.close();
			cryptKey = null;
		}
		if (cryptProvider != null)
		{
			cryptProvider.close();
		}
    }

    /**
     * Returns "CapiPrivateKey" as the type of this private key.
     * 
     * @return "CapiPrivateKey"
     */
    public final String getType() {
	return "CapiPrivateKey";
    }

    /**
     * Gets the associated cryptographic key. 
     */
    public CryptKey getCryptKey() {
	    return cryptKey;
    }

    /**
     * Gets the associated crypt provider. 
     */
    public CryptProvider getCryptProvider() {
        // After destroyCriticalData, cryptKey is null, so this call then throws a
        // NullPointerException. getCryptKey, by contrast, simply returns null.
        return cryptKey.getCryptProvider();
    }

   /* CAPI private keys refuse to be serialized or de-serialized */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Java serialization invokes these private hooks, so throwing here blocks both writing and
        // reading a key object.
        throw new SecurityException("CAPI private keys cannot be serialized");
    }
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException  { 
        throw new SecurityException("CAPI private keys cannot be de-serialized");
    }
}
