/*
 * Prepares credential creation on a PKCS#11 token. It passes the reference number, authorization
 * code, slot, library connection and password data to CMPTokenCredentialReader with a final flag
 * of true. Apart from getType, that flag is the only difference from TokenCredentialRecoverer,
 * which makes the same calls with false. The overloads differ in whether a token label or a
 * password confirmation follows the password, and in whether backup settings are accepted.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Creates the user's credentials on a PKCS#11 token.
 *
 * @see CMPTokenCredentialReader
 */
public final class TokenCredentialCreator extends CMPTokenCredentialReader
{

    public String getType() {
        return "TokenCredentialCreator";
    }

    /**
     * backupSchemeId, minBackups and maxBackups are ignored.
     */
    public TokenCredentialCreator(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode, 
                                  int backupSchemeId, int minBackups, int maxBackups, long slotNumber,
                                  PKCS11LibraryConnection connection, SecureStringBuffer tokenPassword, String tokenLabel)
    {
        // Makes the same superclass call as the shorter label constructor below, so the three
        // backup values have no effect on the result.
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword, tokenLabel, true);
    }

    public TokenCredentialCreator(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode,
                                  long slotNumber, PKCS11LibraryConnection connection,
                                  SecureStringBuffer tokenPassword, String tokenLabel)
    {
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword, tokenLabel, true);
    }

    /**
     * backupSchemeId, minBackups and maxBackups are ignored.
     */
    public TokenCredentialCreator(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode, 
                                  int backupSchemeId, int minBackups, int maxBackups, long slotNumber,
                                  PKCS11LibraryConnection connection, SecureStringBuffer tokenPassword,
                                  SecureStringBuffer tokenPasswordConfirmation)
    {
        // The sixth argument is a SecureStringBuffer confirmation rather than a String label, so
        // the superclass picks its confirmation overload.
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword,
              tokenPasswordConfirmation, true);
    }

    public TokenCredentialCreator(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode,
                                  long slotNumber, PKCS11LibraryConnection connection,
                                  SecureStringBuffer tokenPassword, SecureStringBuffer tokenPasswordConfirmation)
    {
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword,
              tokenPasswordConfirmation, true);
    }


    public TokenCredentialCreator(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode,
                                  long slotNumber, PKCS11LibraryConnection connection)
    {
        // Supplies no password or confirmation. The null is cast to SecureStringBuffer because a
        // bare null would match both the String-label and SecureStringBuffer-confirmation
        // superclass constructors, and the call would not compile.
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, null, (SecureStringBuffer) null, true);
    }
}
