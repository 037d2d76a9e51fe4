/*
 * Recovers credentials onto a PKCS#11 token: every constructor passes its arguments straight to
 * CMPTokenCredentialReader with the last flag false, where TokenCredentialCreator passes true for
 * the same argument lists. The constructors differ only in which optional init values they supply:
 * none, an init code with a new card PIN, or an init code with a serial number. The overloads with
 * three int arguments drop those ints before delegating.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A CMPTokenCredentialReader that recovers credentials onto a token.
 * 
 * @see com.solrator.toolkit.credentials.TokenWriter
 */
public final class TokenCredentialRecoverer extends CMPTokenCredentialReader
{
    /**
     * Construct a TokenCredentialRecoverer.
     */
    public TokenCredentialRecoverer(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, long slotID,
            PKCS11LibraryConnection connection)
    {
        // There is no init code or new PIN, so both are passed as null; the cast picks the
        // SecureStringBuffer overload of the superclass constructor rather than the String one.
        super(caPassword, phoneAuthorizationCode, slotID, connection, null,
                (SecureStringBuffer) null, false);
    } // TokenCredentialRecoverer.

    /**
     * Construct a TokenCredentialRecoverer.
     */
    public TokenCredentialRecoverer(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, long slotID,
            PKCS11LibraryConnection connection,
            com.solrator.toolkit.util.SecureStringBuffer initCode,
            com.solrator.toolkit.util.SecureStringBuffer newCardPin)
    {
        super(caPassword, phoneAuthorizationCode, slotID, connection, initCode,
                newCardPin, false);
    } // TokenCredentialRecoverer.

    /**
     * Construct a TokenCredentialRecoverer. The three int arguments are ignored.
     */
    public TokenCredentialRecoverer(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, int rsaKeyLength,
            int sigAndEncSigningBitValue, int minimumRetryTimeout, long slotID,
            PKCS11LibraryConnection connection,
            SecureStringBuffer initCode,
            SecureStringBuffer newCardPin)
    {
        // rsaKeyLength, sigAndEncSigningBitValue and minimumRetryTimeout are not forwarded, so
        // their values have no effect here.
        super(caPassword, phoneAuthorizationCode, slotID, connection, initCode,
                newCardPin, false);
    } // TokenCredentialRecoverer.

    /**
     * Construct a TokenCredentialRecoverer.
     */
    public TokenCredentialRecoverer(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, long slotID,
            PKCS11LibraryConnection connection,
            SecureStringBuffer initCode,
            String initSerialNumber)
    {
        // A String in the last init position selects the superclass overload that takes an init
        // serial number instead of a new card PIN.
        super(caPassword, phoneAuthorizationCode, slotID, connection, initCode,
                initSerialNumber, false);
    } // TokenCredentialRecoverer.

    /**
     * Construct a TokenCredentialRecoverer. The three int arguments are ignored.
     */
    public TokenCredentialRecoverer(SecureStringBuffer current,
            AuthorizationCode phoneAuthorizationCode, int rsaKeyLength,
            int sigAndEncSigningBitValue, int minimumRetryTimeout, long slotID,
            PKCS11LibraryConnection connection,
            SecureStringBuffer initCode,
            String initSerialNumber)
    {
        // This matches the serial-number overload above; the first argument is named current but
        // goes in the same position as caPassword.
        super(current, phoneAuthorizationCode, slotID, connection, initCode,
                initSerialNumber, false);
    } // TokenCredentialRecoverer.

    @Override
    public String getType()
    {
        return "TokenCredentialRecoverer";
    } // getType.

} // TokenCredentialRecoverer.

// class TokenCredentialRecoverer
