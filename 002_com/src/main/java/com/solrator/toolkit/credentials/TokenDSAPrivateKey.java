package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;

/**
 * A PKCS#11-backed DSA private key. Its keying material cannot be accessed.
 */
public final class TokenDSAPrivateKey extends TokenPrivateKey
        implements
            DSAPrivateKey
{
    /**
     * The handles are stored as given; the superclass rejects only a null connection.
     */
    public TokenDSAPrivateKey(PKCS11LibraryConnection connection,
            long session, long objectHandle, long slotID)
    {
        super(connection, session, objectHandle, slotID);
    } // TokenDSAPrivateKey.

    /**
     * The base TokenPrivateKey reports a null algorithm, so this subclass names DSA explicitly.
     */
    @Override
    public String
            getAlgorithm()
    {
        return "DSA";
    } // getAlgorithm.

    /**
     * Disabled; calling this method results in a runtime exception.
     */
    public BigInteger
            getX() throws RuntimeException
    {
        // Never call super.
        throw new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey");
    } // getX.

    /**
     * Disabled; calling this method results in a runtime exception.
     */
    public DSAParams
            getParams() throws RuntimeException
    {
        // Never call super.
        throw new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey");
    } // getParams.

} // TokenDSAPrivateKey.

// class TokenDSAPrivateKey.
