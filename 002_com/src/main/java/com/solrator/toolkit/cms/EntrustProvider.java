package com.solrator.toolkit.cms;

import iaik.cms.IaikProvider;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/** 
 * CMS security provider that takes Signature implementations from the "Entrust"
 * provider when available, falling back to the default provider otherwise.
 */

public class EntrustProvider extends IaikProvider {
	private static final String providerName2 = "Entrust";
	
	public EntrustProvider() {
	}
	
	/**
	 * Any failure to get the algorithm from the Entrust provider, including that provider being
	 * absent, falls back to the default lookup; a failure there propagates.
	 */
	protected Signature getSignature(String algorithm, int mode, Key key)
			throws Exception {		
		Signature thisSignature = null;
		try {
			thisSignature = (Signature) Signature.getInstance(algorithm, providerName2);
		} catch (Exception ex) {
			thisSignature = (Signature) Signature.getInstance(algorithm); 
		}
		
        // 1 = sign, 2 = verify
        if(mode == 1) {
            // The key must be a PrivateKey for mode 1 and a PublicKey for mode 2, or the cast
            // throws ClassCastException.
            thisSignature.initSign((PrivateKey) key);
        } else if(mode == 2) {
            thisSignature.initVerify((PublicKey) key);
        }
        // For any mode other than 1 or 2 the Signature is returned uninitialised.
        return thisSignature;
	}
}
