/*
 * A placeholder private key that carries only a CAPI key-provider record and no key material. That
 * is why getFormat and getEncoded return null and destroyCriticalData has nothing to clear, while
 * getAlgorithm derives a name from the record's provider type.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;

/**
 * Implements a dummy private key object that only carries the key provider information of a CAPI key. 
 */
public class CapiDummyPrivateKey implements EntrustPrivateKey {

    private transient CryptKeyProvInfo keyProvInfo;
    CapiDummyPrivateKey(CryptKeyProvInfo keyProvInfo) {
	  this.keyProvInfo = keyProvInfo;
    }


    public CryptKeyProvInfo getCryptKeyProvInfo() {
	  return keyProvInfo;
    }

    public final void destroyCriticalData() {
    }

    /**
     * Provider types are compared by identity. For example, PROV_DH_SCHANNEL yields "DSA" and an
     * unlisted type such as PROV_SSL yields "Unknown". A null keyProvInfo fails here with a
     * NullPointerException.
     */
    public String getAlgorithm() {
		ProviderType keyType = keyProvInfo.getProviderType();
		if ( keyType == ProviderType.PROV_RSA_AES || keyType == ProviderType.PROV_RSA_FULL || 
			keyType == ProviderType.PROV_RSA_SCHANNEL ||  keyType == ProviderType.PROV_RSA_SIG ) {
			return "RSA";
		}
		else if ( keyType == ProviderType.PROV_DSS_DH || keyType == ProviderType.PROV_DSS || 
			keyType == ProviderType.PROV_DH_SCHANNEL ) { 
			return "DSA";
		}
		return "Unknown";
    }

    public String getFormat() {
	  return null;
    }

    public byte[] getEncoded() {
	  return null;
    }

    public final String getType() {
	  return "CapiDummyPrivateKey";
    }
}
