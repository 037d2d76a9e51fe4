package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * This is the interface used to recover <code>TokenCredentialSource</code>s
 * (the term <code>CredentialSource</code> is terminology used by the Entrust
 * IPSEC client).
 *
 */

public final class TokenCredentialRecoverer extends CMPTokenCredentialReader {

	/**
	 * Construct a TokenCredentialRecoverer without SO and user PINs.
	 */
	public TokenCredentialRecoverer(SecureStringBuffer activationCode,
								AuthorizationCode authCode,
								long tokenID,
								PKCS11LibraryConnection pkcs11LibraryConnection)
	{
		// The cast selects the user-PIN overload, since a bare null would be ambiguous with the
		// String label overload. false marks recovery; TokenCredentialCreator passes true.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, null, (SecureStringBuffer)null, false);
	}


	/**
	 * Construct a TokenCredentialRecoverer with the given SO and user PINs.
	 */
	public TokenCredentialRecoverer(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin)
	{
		// The final false tells CMPTokenCredentialReader to recover existing credentials rather
		// than create new ones.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, userPin, false);
	} // end constructor


	public TokenCredentialRecoverer(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, int upHashCount, int spHashCount, int policy, 
		long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin)
	{
		// Passes the same arguments as the PIN constructor above, with the recovery flag set to
		// false.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, userPin, false);
	} // end constructor   


	public TokenCredentialRecoverer(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String labelOverride)
	{
		// The String labelOverride selects the label overload of the superclass constructor. false
		// again marks recovery.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, labelOverride, false);
	} // end constructor


	public TokenCredentialRecoverer(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, int upHashCount, int spHashCount, int policy, 
		long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String labelOverride)
	{
		// The same superclass call as the label constructor above, with recovery flagged as false.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, labelOverride, false);
	} // end constructor
    
    public String getType()
    {
        return "TokenCredentialRecoverer";
    } // end method getType

} // end class TokenCredentialRecoverer
