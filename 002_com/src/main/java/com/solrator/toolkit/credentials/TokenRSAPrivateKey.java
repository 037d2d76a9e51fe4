package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.KeyWithLength;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

/**
 * A PKCS#11-backed RSA private key. Its private exponent cannot be accessed.
 */
public final class TokenRSAPrivateKey extends TokenPrivateKey
        implements
            RSAPrivateKey, KeyWithLength
{
    /**
     * Null until getModulus first reads it from the token.
     */
    private BigInteger modulus = null;

    public TokenRSAPrivateKey(
            PKCS11LibraryConnection pkcs11LibraryConnection,
            long session, long tokenAccessHandle, long slotID)
    {
        super(pkcs11LibraryConnection, session, tokenAccessHandle, slotID);
    } // TokenRSAPrivateKey.

    @Override
    public String
            getAlgorithm()
    {
        return "RSA";
    } // getAlgorithm.

    /**
     * Reads the modulus from the token on first use and caches it.
     */
    public BigInteger
            getModulus()
    {
        try
        {
            if (this.modulus == null)
            {
                // Signum 1 treats the token's bytes as an unsigned big-endian magnitude, so a
                // first byte of 0x80 or more does not make the modulus negative.
                this.modulus = new BigInteger(1, getPKCS11LibraryConnection().getJNIPKCS11().getRSAPrivateKeyModulus(getSession(),
                        getObjectHandle()));
            } // if
        } // try
        catch (UserFatalException e)
        {
            // Wrapped as unchecked because RSAPrivateKey.getModulus declares no checked
            // exceptions.
            throw new RuntimeException("Could not retrieve modulus from the TokenPrivateKey", e);
        } // catch
        return this.modulus;
    } // getModulus.

    public int getKeyLength() {
        // The bit length of the modulus, for example 2048 for a 256-byte modulus whose top bit is
        // set. The first call may go to the token.
        return getModulus().bitLength();
    }
    
    /**
     * Disabled; calling this method results in a runtime exception.
     */
    public BigInteger
            getPrivateExponent()
    {
        // Never call super.
        throw new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey");
    } // getPrivateExponent.

} // TokenRSAPrivateKey.

// class TokenRSAPrivateKey.
