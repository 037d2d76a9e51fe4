package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.lang.ref.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A class to represent a hash object which is implemented
 * at the CAPI layer.
 */
public class CryptHash extends CapiHandle
{
    private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();

    private HashAlgorithms   algorithm;
    private int              hashSize = 0;
    private CryptProvider    provider;
    
    static void reportOpenHandles(boolean dumpOpenHandles)
    {
        dumpOpenHandles(dumpOpenHandles, openHandles, "CryptHash");
    }


    /**
     * Get an instance of the specified hash algorithm
     * 
     * @param provider CAPI cryptographic service provider (CSP) used to create hash object:
     *                 a <code>CryptProvider</code> object wrapping a CAPI CSP handle
     * 
     * @param algorithmHash desired hash algorithm
     */
    public static CryptHash getHashInstance(CryptProvider provider,
                                            HashAlgorithms algorithmHash)
        throws CapiException
    {
        return JniCapi.createHash(provider, algorithmHash, null);
    }
    

    /**
     * Constructs a new <code>CryptHash</code> object
     *
     * @param handle the JNI wrapped CAPI hash handle that this object
     *               represents
     */
    CryptHash(long handle, 
              CryptProvider useProvider, 
              HashAlgorithms algorithmHash,
              int size)
    {
        super(handle);

        registerHandle(openHandles, this);

        // Expected digest length in bytes, which setHashValue enforces.
        this.hashSize = size;

        this.algorithm = algorithmHash;
        this.provider = useProvider;
    }


    /**
     * Closes the native JNI wrapped CAPI handle this object represents. After
     * calling this method other methods which require the handle will report
     * an error. Once close() is called the object can no longer be used.
     */
    public void close()
    {
        if (0 != this.getHandle())
        {
            try 
            {
        	    JniCapi.destroyHash(this);

        	    unregisterHandle(openHandles, this, true);
            }
            catch (CapiException e)
            {
        	  // On ERROR_BUSY the handle stays open and registered so close can be retried. Any
        	  // other failure still drops it from the registry and clears it, even though the
        	  // native destroy did not succeed.
        	  if (e.getSystemError() != Error.ERROR_BUSY)
        	  {
        	    unregisterHandle(openHandles, this, true);
              }
            }
        }
    }

    
    /**
     * Get the size (in bytes) of the digest
     * 
     * @return returns an integer representing the size of the message digest
     */
    public int getHashSize()
    {
        // Every accessor and operation first checks that crypto operations are allowed.
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return this.hashSize;
    }

    
    /**
     * Gets the CAPI cryptographic service provider used to create the hash object
     * 
     * @return the CryptProvider object that was used to create this CryptHash object
     */
    public CryptProvider getProvider()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return this.provider;
    }

    
    /**
     * Gets the hashing algorithm represented by this object
     * 
     * @return A HashAlgorithms object that represents the hashing algorithm
     */
    public HashAlgorithms getAlgorithm()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return this.algorithm;
    }
    

    /**
     * Updates the hash with selected data
     * 
     * @param buf byte array that contains the data of which the digest is to be calculated
     * 
     * @param offset starting offset
     * 
     * @param len number of bytes to hash
     */
    public void update(byte[] buf,
                       int offset, 
                       int len)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        JniCapi.hashData(this, buf, offset, len, 0);
    }
    

    /**
     * Gets the hash value from the hash object.
     * 
     * @return Byte array containing the hash value.
     */
    public byte[] getHashValue()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return JniCapi.getHashParam(this, HashParam.HP_HASHVAL);
    }


    /**
     * Sets the hash value for the hash object. The length of the hash value must be exactly the size of the length that
     * the hash algorithm needs.
     * @param hashValue a byte array containing the hash value to be set for the hash object
     */
    public void setHashValue(byte[] hashValue)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // The value must match the digest size exactly. With a hashSize of 20, a 32-byte array is
        // rejected here before reaching CAPI. A null array throws NullPointerException.
        if (hashValue.length != this.hashSize)
        {
            throw new CapiException("Given hash length does not match hash length required by CAPI");
        }

        JniCapi.setHashParam(this, HashParam.HP_HASHVAL, hashValue);
    }


    /**
     * Gets the signed version of the hash.
     *
     * @return Byte array containing the signed hash
     */
    public byte[] getSignedHash()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        try
        {
            // The AT_SIGNATURE key is tried first.
            return JniCapi.signHash(this, KeySpec.AT_SIGNATURE, 0);
        }
        catch (CapiException e)
        {
            // A bad key set or missing key triggers exactly one retry with the AT_KEYEXCHANGE key.
            // Errors from that retry propagate unchanged, and any other first error is rethrown.
            Error sysError = e.getSystemError();

            // Try again with key exchange flag
            if (sysError == Error.NTE_BAD_KEYSET ||
                sysError == Error.NTE_NO_KEY)
            {
                return JniCapi.signHash(this, KeySpec.AT_KEYEXCHANGE, 0);
            }

            throw e;
        }
    }
}
