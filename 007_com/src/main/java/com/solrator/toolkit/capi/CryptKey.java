package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.HashSet;
import java.util.Set;

/**
 * This class is a high level wrapping of a key. Instances are obtained
 * through the static factory methods.
 * <br><br>
 * This class has no public constructors.
 *
 */
public class CryptKey extends CapiHandle {
    
    /**
     * Only importKey and getInstance assign this, after the native layer has built the key. A key
     * made through the constructor alone keeps null here.
     */
    private CryptProvider provider;
    
    /**
     * Lazily filled cache. It stays null until getAlgorithm finds an identifier that maps to a
     * KeyAlgorithms.
     */
    private KeyAlgorithms algorithm; //id of the algorithm of this key, obtained from querying the OS
                                       //request it through getAlgorithm()
                                       
    private static Set instances = new HashSet();
    
    /**
    * Returns the <code>com.solrator.toolkit.capi.CryptProvider</code> object that created this key handle 
    *
    * @return  The provider
    *
    */
    public CryptProvider getCryptProvider() {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        return provider;
    }
    
    /**
    * Returns the value of a key parameter. If
    * this cannot be obtained the method throws an
    * <code>com.solrator.toolkit.exceptions.CapiException</code>.
    *
    *
    * @param property The id of the property whose value to return
    * @return   The value of the property.
    *
    * @exception com.solrator.toolkit.exceptions.CapiException thrown if there is an error obtaining it
    */
    public byte[] getKeyParameter(KeyParam property) throws CapiException {
        //Security check
        SecurityEngine.assertCryptoOperationsAllowed();
        // The returned bytes are the raw parameter value. Their layout depends on which property
        // is asked for.
        return JniCapi.getKeyParam(this, property);
    }
    
    /**
     * Returns the algorithm identifier of the key 
     *
     * @return the algorithm identifier of the key, expressed as
     * a {@link KeyAlgorithms} object, or null if it is not a key algorithm.
     *
     */
    public KeyAlgorithms getAlgorithm() throws CapiException
    {   
        //Security check
        SecurityEngine.assertCryptoOperationsAllowed();
        
        //return cached value if present
        if(algorithm != null)
            return algorithm;
        
        //query algorithm, if no exception obtain value and transform into an
        //expected value
        int algoID = CapiConstants.bytesToInt(getKeyParameter(KeyParam.KP_ALGID), 0);
        
        //assign algorithm is an expected value
        Algorithms someAlgorithm = Algorithms.fromValue(algoID);
        // An identifier that maps to a non-key algorithm leaves the cache null. getAlgorithm then
        // returns null and repeats the native query on every later call.
        if(someAlgorithm instanceof KeyAlgorithms)
            algorithm = (KeyAlgorithms)someAlgorithm;
            
        // This is either the cached value or null. No exception is raised for an unrecognised
        // identifier.
        return algorithm;
    }
    
    /**
     * This method is used to decrypt data using this key. 
     * When a key responsible for encryption is used then buf would most typically
     * be the buf returned when this same object was used to encrypt a stream.
     * 
     * <pre>
     *    //Data used to initialize the cipher
     *    byte[] decipherData = 
     *                {10 ,11 ,12, 13, 14, 15 16, 17};
     *
     *    //This method could now be used to decipher data using the returned buf from the above example
     *    buf = myKey.decrypt(true, decipherData, 0, decipherData.length);
     * </pre>
     *
     * @param isFinal States whether this buf is the last to be encrypted in this stream
     * @param inBuff  Data to be decrypted as part of this stream.
     * @param offset  start position in the buffer to begin decrypt in.
     * @param length the number of bytes to decrypt
     * @return Returns an array of bytes of output for the ciphered data input
     * 
     * @exception com.solrator.toolkit.exceptions.CapiException
     *
     */
     public byte[] decrypt(boolean isFinal, 
                          byte[] inBuff, 
                          int offset,
                          int length) throws CapiException {
                          
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // Negative offsets or lengths, and regions running past the array end, are rejected before
        // native code runs. For example, with an 8-byte buffer, offset 4 and length 5 give 9 > 8
        // and throw. A length of 0 passes, and a null buffer throws NullPointerException here.
        if (offset < 0 || length < 0 || (offset+length > inBuff.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
       
        // No hash object is attached and no flags are set. Pass isFinal as true only for the last
        // buffer of a stream and false for the ones before it.
        return JniCapi.decrypt(this,
                null, //No hash objects
                isFinal,
                0,
                inBuff,
                offset,
                length); 
    }
    
    /**
     * This method is used to encrypt data using this key.  It may be invoked repeatedly 
     * on separate buffers forming parts of a stream.
     * 
     * <pre>
     *    //Data used to initialize the cipher
     *    byte[] cipherData = 
     *                {10 ,11 ,12, 13, 14, 15 16, 17};
     *
     *    //This method could now be used to encipher data  
     *    buf = myKey.encrypt(true, cipherData, 0, cipherData.length);
     * </pre>
     *
     * @param isFinal States whether this buf is the last of this encryption stream or not
     * @param inBuff  Data to be encoded as part of this stream.
     * @param offset  start position in the buffer to begin encrypt in.
     * @param length the number of bytes to encrypt
     * @return Returns an array of bytes of output for the ciphered data input
     * 
     * @exception com.solrator.toolkit.exceptions.CapiException
     *
     */
     public byte[] encrypt(boolean isFinal, 
                          byte[] inBuff, 
                          int offset,
                          int length) throws CapiException {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

         // The same range rule as decrypt applies: offset and length must be non-negative, and
         // offset+length may not exceed inBuff.length.
         if (offset < 0 || length < 0 || (offset+length > inBuff.length)) {
            throw new ArrayIndexOutOfBoundsException();
        }
        // No hash object is attached and no flags are set. isFinal marks the last buffer of the
        // stream.
        return JniCapi.encrypt(this,
                                           null, //No hash objects
                                           isFinal,
                                           0,
                                           inBuff,
                                           offset,
                                           length); 
     }
        
    /** 
     *
     * {@link CryptKey} objects represent operating system resources, 
     * meaning that they must be deleted using the close method when 
     * they are no longer needed. Once this method is called, the {@link CryptKey}
     * object should <b>not</b> be used.
     *
     */
    public void close() {
        // A zero handle is skipped, so no native destroy call is made for it.
        if(0L != getHandle()) {
            try {
                // The native key is destroyed before the handle is removed from the registry.
                JniCapi.destroyKey(this);
            
                //Mark this handle as freed from underlying OS
                CapiHandle.releaseHandle(instances, this,true);
             } catch(CapiException e) {
                // ERROR_BUSY keeps the handle registered so close can be retried. Every other
                // failure drops it. No exception leaves close.
                if(e.getSystemError() != Error.ERROR_BUSY)
                    CapiHandle.releaseHandle(instances, this,true);
            }
        }
    }
    
    /*****************PROTECTED ***************************************/
    
    CryptKey(long handle) {
        // Every CryptKey is registered on construction, whichever factory produced it.
        super(handle);
        //Register this handle as in use by the underlying OS
        CapiHandle.registerHandle(instances, this);
    }
    
    /**
     * This method creates a key using externally provided
     * key information
     *   
     *
     * @param provider the provider to use to create the key
     *
     * @param buf the external data to create a key object with, the format of this data 
     * is specific to the underlying provider.
     *
     * @param keyToUnwrap  If this param is not null, it is assumed that buf 
     * represents a wrapped key and this object is the unwrapping key. If it is
     * unencrypted then this param should be set to null.
     * 
     * @param keyFlags Flags to specify how the key should be created
     * 
     * @return new key created based on parameters supplied
     * 
     * @exception CapiException if an error occurs in the underlying CAPI key creation calls
     * 
     */
    public static CryptKey importKey(CryptProvider provider,
                           byte[] buf,
                           CryptKey keyToUnwrap,
                           int keyFlags) throws CapiException {
         //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // When keyToUnwrap is null, buf is taken as an unencrypted key blob. Otherwise keyToUnwrap
        // is used to unwrap it.
        CryptKey key = JniCapi.importKey(provider, buf, keyToUnwrap, keyFlags);
        // The constructor does not set the provider, so it is recorded here. Without this line
        // getCryptProvider would return null.
        key.provider = provider;
        
        // The caller owns the key and must close it.
        return key;
    }
    
    /**
     * This method create a new key on the specified provider
     * 
     * @param provider The provider to use for key creation
     * 
     * @param algorithmSpec The specification of the key
     *
     * @exception CapiException if an error occurs in the underlying CAPI key creation calls
     * 
     * @return new randomly created key
     *
     */
    public static CryptKey getInstance(CryptProvider provider, 
                          KeySpec algorithmSpec) throws CapiException {
         //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        
        
         CryptKey key = JniCapi.generateKey(provider, algorithmSpec);
         // Recorded after generation for the same reason as in importKey.
         key.provider = provider;
        
         // The caller owns the new key and must close it.
         return key;
    }
  
    
    /** This method should be called everytime an handle is to be used.
     * It first does a check that the handle is being used with appropriate 
     * integrity.
     *
     */
    static void checkHandles(boolean alsoCheckStore) {
         // The label identifies this class in whatever the shared check reports.
         CapiHandle.checkHandles(alsoCheckStore, instances, "CryptKey");
    }
}
