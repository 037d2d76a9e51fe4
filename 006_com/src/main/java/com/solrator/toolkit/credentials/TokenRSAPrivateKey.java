/*
 * Represents an RSA private key held on a token. The constructor passes the PKCS#11 connection,
 * session, object handle and slot ID up to TokenPrivateKey, and getAlgorithm reports "RSA".
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 *  This class implements an RSA private key object contained on a token
 *  device.
 *
 */

public final class TokenRSAPrivateKey extends TokenPrivateKey implements RSAPrivateKey {


    public TokenRSAPrivateKey(
                PKCS11LibraryConnection pkcs11LibraryConnection,
                long session,
                long objectHandle,
                long slotID)
    {
        super(pkcs11LibraryConnection, session, objectHandle, slotID);
    }

    public String getAlgorithm()
    {
        return "RSA";
    } // end method getAlgorithm

    /**
     * Both key-material getters throw a RuntimeException instead of returning a value, so callers
     * must work with the key through its token handles rather than read the modulus or exponent.
     */
    public BigInteger getModulus()
    {
        throw(new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey"));
    }

    public BigInteger getPrivateExponent()
    {
        throw(new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey"));
    }


} // end class TokenRSAPrivateKey
