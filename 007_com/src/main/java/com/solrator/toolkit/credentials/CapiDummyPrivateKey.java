package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.security.provider.PrivateKey;

/**
 * <code>CapiDummyPrivateKey</code> represents a reference to a key pair
 * whose algorithm we do not support.
 *
 **/
public class CapiDummyPrivateKey implements PrivateKey {

    public final String getType() {
        return "CapiDummyPrivateKey";
    }

    /**
     * Holds no open handle, so there is nothing to release.
     */
    public final void destroyCriticalData() {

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
     * Returns the algorithm name of this <code>CapiDummyPrivateKey</code>.
     */
    public String getAlgorithm() {
        
        // The name comes from the provider family alone, not from the key itself; a null provider
        // info throws NullPointerException here.
        ProviderType  type = cryptKeyProvInfo.getProviderType();

        if ( type == ProviderType.PROV_RSA_AES ||
             type == ProviderType.PROV_RSA_FULL ||
             type == ProviderType.PROV_RSA_SCHANNEL ||
             type == ProviderType.PROV_RSA_SIG ) {
            return "RSA";
        }
        else if ( type == ProviderType.PROV_DH_SCHANNEL ||
                  type == ProviderType.PROV_DSS ||
                  type == ProviderType.PROV_DSS_DH ) {
            // Diffie-Hellman provider types are reported as "DSA" too.
            return "DSA";
        }
        else {
            // Any other provider type gives "Unknown", never null.
            return "Unknown";
        }

    }

    public CryptKeyProvInfo getCryptKeyProvInfo() {
      return cryptKeyProvInfo;
    }

    /**
     * Creates a reference to a key pair in an underlying cryptographic
     * service provider (only the toolkit can create instances of this
     * class).
     */
    CapiDummyPrivateKey(CryptKeyProvInfo cryptKeyProvInfo) {
      this.cryptKeyProvInfo = cryptKeyProvInfo;
    }

    private transient CryptKeyProvInfo cryptKeyProvInfo;

}
