package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 *  This is the interface used to create new <code>TokenCredentialSource</code>s
 *  (the term <code>CredentialSource</code> is terminology used by the Entrust
 *  IPSEC client).
 *
 */

public final class TokenCredentialCreator extends CMPTokenCredentialReader {

	/**
	 * Construct a TokenCredentialCreator without SO and user PINs.
	 */
	public TokenCredentialCreator(SecureStringBuffer activationCode,
							AuthorizationCode authCode,
							long tokenID,
							PKCS11LibraryConnection pkcs11LibraryConnection)
	{
		// The cast selects the overload that takes a user PIN, because a bare null would match
		// both the SecureStringBuffer and the String label overloads. The final true marks
		// creation; TokenCredentialRecoverer passes false.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, null, (SecureStringBuffer)null, true);
	} // end constructor


	/**
	 * Construct a TokenCredentialCreator with the given SO and user PINs.
	 */
	public TokenCredentialCreator(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin)
	{
		// The final true tells CMPTokenCredentialReader to create credentials rather than recover
		// them.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, userPin, true);
	} // end constructor


	public TokenCredentialCreator(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, int upHashCount, int spHashCount, int policy, 
		long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, SecureStringBuffer userPin)
	{
		// Passes the same arguments as the PIN constructor above, with the creation flag set to
		// true.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, userPin, true);
	} // end constructor   


	public TokenCredentialCreator(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String labelOverride)
	{
		// The String labelOverride selects the label overload of the superclass constructor. true
		// again marks creation.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, labelOverride, true);
	} // end constructor


	public TokenCredentialCreator(SecureStringBuffer activationCode, 
		AuthorizationCode authCode, int upHashCount, int spHashCount, int policy, 
		long tokenID, 
		PKCS11LibraryConnection pkcs11LibraryConnection, SecureStringBuffer soPin, String labelOverride)
	{
		// The same superclass call as the label constructor above, with creation flagged as true.
		super(activationCode, authCode, tokenID, pkcs11LibraryConnection, soPin, labelOverride, true);
	} // end constructor

    
    public String getType()
    {
        return "TokenCredentialCreator";
    } // end method getType

} // end class TokenCredentialCreator
