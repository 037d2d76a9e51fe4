package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.util.AuthorizationCode;
import com.solrator.toolkit.util.SecureStringBuffer;

/**
 * A CMPTokenCredentialReader that creates credentials on a token.
 * 
 * @see com.solrator.toolkit.credentials.TokenWriter
 */
public final class TokenCredentialCreator extends CMPTokenCredentialReader
{
    /**
     * Construct a TokenCredentialCreator.
     * 
     * @param caPassword
     *            The password.
     * @param phoneAuthorizationCode
     *            The authorization code.
     * @param slotID
     *            The slot ID of the token.
     * @param connection
     *            The PKCS#11 library connection.
     */
    public TokenCredentialCreator(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, long slotID,
            PKCS11LibraryConnection connection)
    {
        // The final true selects creation; TokenCredentialRecoverer passes false with otherwise
        // identical arguments. The cast makes the null pick the SecureStringBuffer overload of the
        // superclass constructor, because a bare null would also match the String serial-number
        // overload.
        super(caPassword, phoneAuthorizationCode, slotID, connection, null,
                (SecureStringBuffer) null, true);
    } // TokenCredentialCreator.

    /**
     * Construct a TokenCredentialCreator.
     * 
     * @param caPassword
     *            The password.
     * @param phoneAuthorizationCode
     *            The authorization code.
     * @param slotID
     *            The slot ID of the token.
     * @param connection
     *            The PKCS#11 library connection.
     * @param initCode
     *            The init code.
     * @param newCardPin
     *            The PIN that will be set on the token.
     */
    public TokenCredentialCreator(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, long slotID,
            PKCS11LibraryConnection connection,
            com.solrator.toolkit.util.SecureStringBuffer initCode,
            com.solrator.toolkit.util.SecureStringBuffer newCardPin)
    {
        super(caPassword, phoneAuthorizationCode, slotID, connection, initCode,
                newCardPin, true);
    } // TokenCredentialCreator.

    /**
     * Construct a TokenCredentialCreator. The three int arguments are ignored.
     */
    public TokenCredentialCreator(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, int rsaKeyLength,
            int sigAndEncSigningBitValue, int minimumRetryTimeout, long slotID,
            PKCS11LibraryConnection connection,
            SecureStringBuffer initCode,
            SecureStringBuffer newCardPin)
    {
        // rsaKeyLength, sigAndEncSigningBitValue and minimumRetryTimeout are accepted but never
        // passed on, so their values have no effect.
        super(caPassword, phoneAuthorizationCode, slotID, connection, initCode,
                newCardPin, true);
    } // TokenCredentialCreator.

    /**
     * Construct a TokenCredentialCreator.
     */
    public TokenCredentialCreator(SecureStringBuffer caPassword,
            AuthorizationCode phoneAuthorizationCode, long slotID,
            PKCS11LibraryConnection connection,
            SecureStringBuffer initCode,
            String initSerialNumber)
    {
        // Supplies an init serial number in place of a new card PIN. The String argument selects
        // the matching superclass overload.
        super(caPassword, phoneAuthorizationCode, slotID, connection, initCode,
                initSerialNumber, true);
    } // TokenCredentialCreator.

    /**
     * Construct a TokenCredentialCreator. The three int arguments are ignored.
     */
    public TokenCredentialCreator(SecureStringBuffer current,
            AuthorizationCode phoneAuthorizationCode, int rsaKeyLength,
            int sigAndEncSigningBitValue, int minimumRetryTimeout, long slotID,
            PKCS11LibraryConnection connection,
            SecureStringBuffer initCode,
            String initSerialNumber)
    {
        super(current, phoneAuthorizationCode, slotID, connection, initCode,
                initSerialNumber, true);
    } // TokenCredentialCreator.

    @Override
    public String getType()
    {
        return "TokenCredentialCreator";
    } // getType.

} // TokenCredentialCreator.

// class TokenCredentialCreator
