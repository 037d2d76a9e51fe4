package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 *  This is an implementation of the <code>CredentialReader</code> interface,
 *  for <code>Token</code>s.
 *
 */

public final class TokenReader extends CredentialReader {


    /**
     * Construct a reader for a token on the specified PKCS#11 library
     * connection, with the specified slot ID.
     * 
     * @param pkcs11LibraryConnection  A connection to the PKCS#11 library
     * where the token is located
     * @param slotID the ID of the PKCS#11 slot where the token is inserted
     */
   	public TokenReader(
   		PKCS11LibraryConnection pkcs11LibraryConnection,
   	 	long slotID)
    {
        // Only the connection is checked; any slot ID is passed on to TokenProfile as given.
        if(pkcs11LibraryConnection == null){
            throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
        } else {
			credentialSource = new TokenProfile(pkcs11LibraryConnection, slotID);
		}
    } // end constructor


    /**
     * Returns the name of this class
     */

    public String getType()
    {
        return "TokenReader";
    } // end method getType


} // end class TokenReader
