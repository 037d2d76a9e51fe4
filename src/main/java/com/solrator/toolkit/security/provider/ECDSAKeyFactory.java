/*
 * Key factory that turns key specs into ECDSA keys. ECDSAPrivateKey and ECDSAPublicKey objects are
 * themselves KeySpecs and come back as the same object. PKCS#8 and X.509 encoded specs are parsed
 * by the key constructors. Any other spec, and any parsing error, becomes an
 * InvalidKeySpecException with one fixed message, so the cause is not passed on. Key-spec
 * extraction and key translation always throw.
 */
package com.solrator.toolkit.security.provider;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public final class ECDSAKeyFactory extends KeyFactorySpi {


    protected java.security.PrivateKey engineGeneratePrivate(KeySpec keySpec)
	throws InvalidKeySpecException {

    	// The spec object itself is returned as the key, without building a new one.
    	if( keySpec instanceof ECDSAPrivateKey ) {
    		return (ECDSAPrivateKey) keySpec;
    	}
    	else if( keySpec instanceof PKCS8EncodedKeySpec ) {
    		try {
				return new  ECDSAPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
			}
    		catch( Exception e ) {
    			throw new InvalidKeySpecException(
    				    "Invalid KeySpec. Does not fit to ECDSA.");
			}
    		
    	}
    	else {
    		
		       throw new InvalidKeySpecException(
		               	   "Invalid KeySpec. Does not fit to ECDSA.");

    	} 
   }

    
    protected PublicKey engineGeneratePublic(KeySpec keySpec) 
    	throws InvalidKeySpecException {

    	if( keySpec instanceof ECDSAPublicKey ) {
    		return (ECDSAPublicKey) keySpec;
    	}
    	else if( keySpec instanceof X509EncodedKeySpec ) {
    		try {
    			return new  ECDSAPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
    		}
    		catch( Exception e ) {
    			throw new InvalidKeySpecException(
				           "Invalid KeySpec. Does not fit to ECDSA.");
    		}
    	}
    	else {
            throw new InvalidKeySpecException(
                    "Invalid KeySpec. Does not fit to ECDSA.");
    	} 
    }
    
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) 
    	throws InvalidKeySpecException {
    	
    	throw new InvalidKeySpecException(
                "Method engineGetKeySpec is not yet implemented in ECDSAKeyFactory");
    }
    
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
    	
    	throw new InvalidKeyException(
                "Method engineTranslateKey is not yet implemented in ECDSAKeyFactory");
    }

}
