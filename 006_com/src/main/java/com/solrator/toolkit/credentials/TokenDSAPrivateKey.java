package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * This class implements a DSA private key object that is contained on a
 * token device.
 *
 */

public final class TokenDSAPrivateKey extends TokenPrivateKey implements DSAPrivateKey {
    public TokenDSAPrivateKey(
    		PKCS11LibraryConnection pkcs11LibraryConnection,
        	long session,
        	long objectHandle,
        	long slotID)
    {
        super(pkcs11LibraryConnection, session, objectHandle, slotID);
    }


    public String getAlgorithm()
    {
        return "DSA";
    } // end method getAlgorithm

    /**
     * The key holds only token handles, not key material, so both DSA accessors always throw
     * instead of returning a value.
     */
    public BigInteger getX()
    	throws RuntimeException
	{
		throw(new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey"));
	}

    /**
     * This throws like getX, so code that expects DSA parameters must get them from elsewhere, not
     * from the private key.
     */
    public DSAParams getParams()
    	throws RuntimeException
	{
		throw(new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey"));
	}

} // end class TokenDSAPrivateKey
