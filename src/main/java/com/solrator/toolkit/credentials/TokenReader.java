package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

/**
 * <p>Used to read an Entrust Profile from a PKCS#11 token.</p>
 * 
 * @see CredentialReader
 */
public final class TokenReader
extends CredentialReader
{
	/**
	 * Constructs a TokenReader from a PKCS#11 Cryptoki Library Connector and PKCS#11 Slot ID
	 * 
	 * @param pkcs11LibraryConnection PKCS#11 Cryptoki Library Connection that will be used to read the credentials
	 * @param slotId Slot ID associated with the provided PKCS#11 Cryptoki Library Connection 
	 */
	public TokenReader(PKCS11LibraryConnection pkcs11LibraryConnection, long slotId)
	{
		// Only the connection is checked. slotId is passed on unchecked.
		if(pkcs11LibraryConnection == null)
		{
			throw new IllegalArgumentException("'pkcs11LibraryConnection' cannot be null");
		}
		
		this.verifier = new InternalTokenReader(pkcs11LibraryConnection, slotId);
	}


	/**
	 * Provides a means to determine the type of this credential reader at runtime
	 */
	@Override
	public String getType()
	{
		return("TokenReader");
	}
}
