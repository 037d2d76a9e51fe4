package com.solrator.toolkit.credentials;

import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;
import com.solrator.toolkit.security.provider.KeyWithLength;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;

/**
 * A PKCS#11-backed EC private key. Its private value cannot be accessed.
 */
public class TokenECPrivateKey extends TokenPrivateKey 
        implements
            ECPrivateKey, KeyWithLength
{
    private ECParameterSpec cachedParams;
    /**
     * -1 means the key length has not been computed yet, because any real field size is positive.
     */
    private int cachedKeyLength = -1;
    
    public TokenECPrivateKey(PKCS11LibraryConnection connection,
            long session, long objectHandle, long slotID)
    {
        super(connection, session, objectHandle, slotID);
    } // TokenECPrivateKey.

    @Override
    public String
            getAlgorithm()
    {
        return "EC";
    } // getAlgorithm.

    /**
     * Disabled; calling this method results in a runtime exception.
     */
    public BigInteger
            getS()
    {
        // Never call super.
        throw new RuntimeException("Caught an attempt to access the keying material in a TokenPrivateKey");
    } // getS.

    /**
     * Retrieve the ECParameterSpec associated with this key
     *
     * @return the EC parameter specification
     */
    public ECParameterSpec
            getParams()
    {
        // Now do the params
        if (cachedParams == null) {
            // The parameters are read from the token through the session and object handle.
            // Failures become unchecked because the interface method declares no exceptions.
            try {
                return getPKCS11LibraryConnection().getJNIPKCS11()
                        .getECDomainParams(getSession(), getObjectHandle());
            } catch (Exception e) {
                throw new RuntimeException("Unable to extract EC domain parameters from the PKCS11-based EC private key", e);
            }
        }else{
            return cachedParams;
        }
    } // getParams.
    
    @Override
    public int getKeyLength() 
    {
        if (cachedKeyLength == -1) {
            // The key length is the curve's field size in bits, for example 256 for a curve over a
            // 256-bit prime field. It is computed once and then reused.
            cachedKeyLength = getParams().getCurve().getField().getFieldSize();
        }
        return cachedKeyLength;
    }
    
} // TokenECPrivateKey.

// class TokenECPrivateKey.
