/*
 * Prepares recovery of a user's credentials onto a PKCS#11 token. It forwards the reference
 * number, authorization code, slot, connection and password data to CMPTokenCredentialReader with
 * the final flag set to false, where TokenCredentialCreator passes true. The overloads only choose
 * between a token label and a password confirmation, and between accepting and omitting backup
 * settings.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * Recovers the user's credentials onto a PKCS#11 token.
 *
 * @see CMPTokenCredentialReader
 */
public final class TokenCredentialRecoverer extends CMPTokenCredentialReader
{

    public String getType() {
        return "TokenCredentialRecoverer";
    }

    /**
     * backupSchemeId, minBackups and maxBackups are ignored.
     */
    public TokenCredentialRecoverer(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode, 
                                    int backupSchemeId, int minBackups, int maxBackups, long slotNumber,
                                    PKCS11LibraryConnection connection, SecureStringBuffer tokenPassword, String tokenLabel)
    {
        // The backup arguments are not forwarded, so this gives the same superclass call as the
        // six-argument label constructor.
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword, tokenLabel, false);
    }

    public TokenCredentialRecoverer(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode,
                                    long slotNumber, PKCS11LibraryConnection connection,
                                    SecureStringBuffer tokenPassword, String tokenLabel)
    {
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword, tokenLabel, false);
    }

    /**
     * backupSchemeId, minBackups and maxBackups are ignored.
     */
    public TokenCredentialRecoverer(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode, 
                                    int backupSchemeId, int minBackups, int maxBackups, long slotNumber,
                                    PKCS11LibraryConnection connection, SecureStringBuffer tokenPassword,
                                    SecureStringBuffer tokenPasswordConfirmation)
    {
        // A SecureStringBuffer in the sixth position selects the confirmation overload of the
        // superclass instead of the label one.
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword,
              tokenPasswordConfirmation, false);
    }

    public TokenCredentialRecoverer(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode,
                                    long slotNumber, PKCS11LibraryConnection connection,
                                    SecureStringBuffer tokenPassword, SecureStringBuffer tokenPasswordConfirmation)
    {
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, tokenPassword,
              tokenPasswordConfirmation, false);
    }


    public TokenCredentialRecoverer(SecureStringBuffer userReferenceNumber, AuthorizationCode userAuthorizationCode,
                                    long slotNumber, PKCS11LibraryConnection connection)
    {
        // Recovers without a password. The cast on the second null settles which superclass
        // constructor is meant, since a plain null fits both the String and SecureStringBuffer
        // overloads and would not compile.
        super(userReferenceNumber, userAuthorizationCode, slotNumber, connection, null, (SecureStringBuffer) null, false);
    }
}
