package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is a high level wrapping of the OS hash handle,
 * it has no public constructors and instances are obtained through
 * {@link #getHashInstance}.
 *
 */
public class CryptHash extends CapiHandle {
        
    /**
     * The provider this hash was created from. It is set once, in the constructor, and getProvider
     * returns it unchanged.
     */
    private CryptProvider provider;

    /**
     * Output length in bytes of the hash algorithm, fixed at construction. setHashValue rejects
     * any array of a different length: with a hashSize of 20, a 32-byte or a 19-byte array throws
     * before any native call.
     */
    private int hashSize = 0;
    //HashAlgorithms are enumerated in CapiConstants
    private HashAlgorithms algorithm;
    
    /**
     * Registry shared by every CryptHash. The constructor adds each instance, close removes it,
     * and checkHandles inspects the set. Because it is a HashSet, an object is recorded at most
     * once.
     */
    private static Set instances = new HashSet();
    
    /**
    * This method is used when a hash object has been used to produce a signature.
    * The hash object must have had all of its hash data fed to it before this method
    * is called.
    *
    * @return  The signature of the entire hash object
    *         
    * @exception com.solrator.toolkit.exceptions.CapiException thrown if there is an error 
    * in signing the hash
    *
    */
    public byte[] getSignedHash() throws CapiException {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        
        //A signature is a signing of the hash's value
        try {
            // The first attempt signs with the signature key of the provider's container. The
            // final argument passes no flags.
            return JniCapi.signHash(this,
                                                     KeySpec.AT_SIGNATURE,
                                                     0);
        } catch (CapiException e) {
            //Retry with the key exchange key if no signature key is available
            Error capiError = e.getSystemError();
            // Only a missing keyset or a missing key triggers the retry with the key exchange key.
            // Any other system error is rethrown unchanged, without a second attempt.
            if( capiError == Error.NTE_BAD_KEYSET || capiError == Error.NTE_NO_KEY ) {
                // If the retry also fails, its own exception propagates and the first failure is
                // lost.
                return JniCapi.signHash(this,
                                                         KeySpec.AT_KEYEXCHANGE,
                                                         0);
            }
            else {
                throw e;
            }
        }
    }
    
    /**
    * Sets the hash value for this object.
    *
    * @param hash  The hash value
    *         
    * @exception com.solrator.toolkit.exceptions.CapiException
    *
    */
    public void setHashValue(byte[] hash) throws CapiException {
    
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
   
        //The given hash length must equal the algorithm's output size.
        if(hash.length != hashSize)
            throw new CapiException("Given hash length does not match hash length required by CAPI");
            
        // The length was checked above. Setting the value directly lets a digest computed
        // elsewhere be signed through getSignedHash, without feeding data through update.
        JniCapi.setHashParam(this, HashParam.HP_HASHVAL, hash);
    }
    
    /**
    * Obtains the current hash value of the hash object.
    *
    * @return  The hash value
    *         
    * @exception com.solrator.toolkit.exceptions.CapiException
    *
    */
    public byte[] getHashValue() throws CapiException {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();  
        return JniCapi.getHashValue(this);
    }
    
    /**
    * Allows the addition of more data to the hash object.
    * Calling this method many time with the same data is not the same as calling it
    * once. A hash taken from:
    * <pre>
    *    hashObject.update(myData,0,myData.length);
    *    hashObject.update(myData,0,myData.length);
    * </pre>
    * is different from:
    * <pre>
    *    hashObject.update(myData,0,myData.length);
    * </pre>
    *
    *
    * @param buffer  The data to be added to the hash.
    * @param start  The start point in the buffer defining the region of interest
    * @param length  The length of the region within the buffer.
    *         
    * @exception com.solrator.toolkit.exceptions.CapiException thrown when an error occurs
    * within the native CAPI call
    *
    */
    public void update(byte[] buffer, int start, int length) throws CapiException {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        // The buffer region goes to the native layer with flags 0. No range check on start or
        // length is made on the Java side.
        JniCapi.hashData(this, buffer, start, length, 0);
    }
    
    /**
     * This method obtains the algorithm specified as this hash object 
     *
     * @return algorithm of this hash object
     */
    public HashAlgorithms getAlgorithm()
    {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // The algorithm is fixed at construction and never changes for the life of the object.
        return algorithm;
    }
    
    /**
     * Returns the provider from which this hashobject was created
     * 
     * @return The provider of this hashobject
     */
    public CryptProvider getProvider() {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return provider;
    }
    
    /**
     * Returns the size of the hash in bytes
     * 
     * @return the hash length in bytes
     */
    public int getHashSize() {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        return hashSize;
    }
    /** 
     *
     * {@link CryptHash} objects represent operating system resources, 
     * meaning that they must be deleted using the close method when 
     * they are no longer needed.  Once this method is called, the {@link CryptHash}
     * object should <b>not</b> be used.
     *
     */
    public void close() {
        // A zero handle is skipped, so close makes no native call for such an object.
        if(0L != getHandle()) {
            try {
        
            // The native hash is destroyed before the registry is updated, so the registry only
            // forgets the handle after the OS has freed it.
            JniCapi.destroyHash(this);
            //Mark this handle as freed from underlying OS
            CapiHandle.releaseHandle(instances, this, true);
            
            } catch(CapiException e) {
                // On ERROR_BUSY the handle stays registered so close can be tried again. Any other
                // failure drops it from the registry anyway. The exception is swallowed in both
                // cases, so close never throws CapiException.
                if(e.getSystemError() != Error.ERROR_BUSY)
                    CapiHandle.releaseHandle(instances, this,true);
            } 
        }  
    }
    
    /************************** PROTECTED METHODS **********************************/
   
    /**
     * This constructor sets bookkeeping variables that must be around for
     * cleanup of the OS resources represented by this Handle use.
     */
    CryptHash(long handle, CryptProvider provider, HashAlgorithms algorithm, int hashSize) {
        // The handle is stored by the superclass before registration, so the registry never holds
        // an object without its handle.
        super(handle);
        //Register this handle as in use by the underlying OS
        CapiHandle.registerHandle(instances, this);
        // These fields are assigned only here and are afterwards read only through the getters.
        this.hashSize = hashSize;
        this.algorithm = algorithm;
        this.provider = provider;
    }
    
     /**
     * Creates an object using the Cryptography Toolkit that
     * is capable of producing a hash using the given algorithm
     *
     * @param provider The provider to use for hash object creation
     * @param algorithm The algorithm to use for the hash
     *
     * @exception com.solrator.toolkit.exceptions.CapiException
     * @return object that is able to handle the creation of the hash
     *
     */
    public static CryptHash getHashInstance(CryptProvider provider,
                                      HashAlgorithms algorithm)
                                      throws CapiException {
    
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();  

        // The caller owns the returned object and must close it to release the OS hash handle.
        return JniCapi.createHash(provider,
                                           algorithm,
                                           null);
    }
    
     /** This method should be called everytime an handle is to be used.
     * It first does a check that the handle is being used with appropriate 
     * integrity.
     *
     */
    static void checkHandles(boolean alsoCheckStore) {
        // The label identifies this class in whatever the shared check reports.
        CapiHandle.checkHandles(alsoCheckStore, instances, "CryptHash");
    }
}
