package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class describes an instance of a provider in the CAPI library.
 * Key and hash operations must use a provider. This Object is not
 * directly constructible, it must be obtained via a static getInstance
 * method. Clients should always call the close method when the Provider
 * is no longer required.
 * <br><br>
 * This is a friendly class, it has no public constructors.
 *
 */
public class CryptProvider extends CapiHandle {
    
    /**
     * Filled on the first call to supportsAlgorithm or getSupportedAlgorithms and then kept for
     * the life of the provider. It is never refreshed.
     */
    private List supportedAlgorithms;
    
    /**Inidicates the implementation type of this provider*/
    private CryptImplType implementationType;
    
    /**Indicates whether this provider can use a hardware rng*/
    private boolean canUseHardwareRng;

    /**
     * This is null until the native layer calls setContainerName.
     */
    private String containerName;
    private ProviderInfo providerInfo = null;

    /**
     * Registry shared by every CryptProvider. Entries are added in the constructor and removed in
     * close.
     */
    private static Set instances = new HashSet();

    /**
     * Sets the implementation type of this provider
     */
    void setImplementationType(CryptImplType type) {
        implementationType = type;
    }

    /**
     * Sets whether this provider can use a hardware rng
     */
    void setCanUseHardwareRng(boolean canUse) {
        canUseHardwareRng = canUse;
    }

    /**
     * Sets the container name
     */
    void setContainerName(String name) {
        containerName = name;
    }

    /**
     * Sets the provider information
     */
    void setProviderInfo(ProviderInfo info) {
        // A new ProviderInfo is built from the argument and stored, rather than the argument
        // object itself.
        providerInfo = new ProviderInfo(info);
    }

     /**
     *
     * returns the implementation type of the system mechanism
     * that this provider is implemented on.
     *
     *  This will be one of CRYPT_IMPL_SOFTWARE,
     * CRYPT_IMPL_HARDWARE etc..
     * @return implementation type of the handle
     */
     public CryptImplType getImplementationType() {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        return implementationType;
     }

    /**
     * Forces the use of the hardware rng on this provider.
     */
    public void forceUseHardwareRng() throws CapiException {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // The flag is false unless setCanUseHardwareRng set it. The request therefore fails with a
        // message before any native call.
        if (!canUseHardwareRng) {
            throw new CapiException("This provider does not support a hardware RNG");
        }
        // No value and no flags accompany this parameter.
        JniCapi.setProviderParam(this, ProviderParam.PP_USE_HARDWARE_RNG, null, 0);
    }

    /**
     * Returns true if this provider can use a hardware rng, otherwise false
     */
    public boolean canUseHardwareRng() {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        return canUseHardwareRng;
    }
    
    /**
     * This method generates random data using the provider
     *
     * @param length indicates the length of the random data to generate
     *
     * @return byte[] of generated random data
     *
     * @exception com.solrator.toolkit.exceptions.CapiException if there was an error generating
     * random data.
     */
    public byte[] genRandom(int length) throws CapiException {
    
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // A negative length throws NegativeArraySizeException before the native call. A length of
        // 0 returns an empty array.
        byte[] buffer = new byte[length];
        
        JniCapi.genRandom(this,
                                        buffer,
                                        0,
                                        buffer.length);
        return buffer;
    }
    
    /**
     * This method fills a region of the supplied buffer with random data.
     *
     * @param buffer indicates the buffer to fill
     * @param offset is where in the buffer to start adding data
     * @param length is the number of random bytes to generate
     *
     * @exception com.solrator.toolkit.exceptions.CapiException if there was an error generating
     * random data.
     */
    public void genRandom(byte[] buffer, int offset, int length) throws CapiException {

        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // The region is passed to the native layer as given. There is no range check on the Java
        // side.
        JniCapi.genRandom(this,
                                  buffer,
                                  offset,
                                  length);
    }
    
    /**
     * This method fills the supplied buffer with random data.
     *
     * @param buffer indicates the buffer to fill
     *
     * @exception com.solrator.toolkit.exceptions.CapiException if there was an error generating
     * random data.
     */
    public void genRandom(byte[] buffer) throws CapiException {

        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // A null buffer throws NullPointerException here, before the native call.
        JniCapi.genRandom(this, buffer, 0, buffer.length);
    }
    
    /**
     * Provides a list of the containers currently associated with the provider
     *
     * @return a List of the containers associated with the active crypt provider
     *
     * @exception com.solrator.toolkit.exceptions.CapiException thrown if an error occurs in the native library
     */
    public List getContainers() throws CapiException {

        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        return JniCapi.getContainers(this);
    }

    /**
     * Determines if the given algorithm is supported by this provider.
     *
     * @param algId indicates the algorithm to test
     * @return whether the intended algorithm is supported by this provider
     */
    public boolean supportsAlgorithm(Algorithms algId) {

        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // An enumeration failure reports false instead of throwing. It also leaves the cache null,
        // so the next call queries the native layer again.
        if (supportedAlgorithms == null) {
            try {
                supportedAlgorithms = JniCapi.enumAlgorithms(this);
            } catch (CapiException e) {
                return false;
            }
        }

        Iterator i = supportedAlgorithms.iterator();
        while (i.hasNext()) {
            ProviderAlgorithmInfo info = (ProviderAlgorithmInfo) i.next();
            // This is a reference comparison. It relies on each algorithm identifier having
            // exactly one shared instance.
            if (info.getAlgId()==algId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of algorithms supported by this provider
     *
     * @return a list of algorithms supported by this provider
     */
    public List getSupportedAlgorithms() throws CapiException {

        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        if (supportedAlgorithms == null) {
            // Unlike supportsAlgorithm, an enumeration failure propagates from here and nothing is
            // cached.
            supportedAlgorithms = JniCapi.enumAlgorithms(this);
        }
        // A read-only view over the cached list, so callers cannot change the cache through it.
        return Collections.unmodifiableList(supportedAlgorithms);
    }

    /**
     *
     * returns the container name of this providers handle
     *
     * @return container name the container used to create the provider
     */
    public String getContainerName() {

        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        return containerName;
    }

     /**
     *
     * returns the provider info of this providers handle
     *
     * @return providerInfo the info obtained about the provider
     */
    public ProviderInfo getProviderInfo() {
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();
        return providerInfo;
    }


    /**
     * {@link CryptProvider} objects represent operating system resources,
     * meaning that they must be deleted using the close method when
     * they are no longer needed.  Once this method is called, the {@link CryptProvider}
     * object should <b>not</b> be used.
     *
     */
    public void close() {
        // A zero handle is skipped, so no native release call is made for it.
        if(0L != getHandle()) {
            try {
                JniCapi.releaseContext(this);
        
                //Mark this handle as freed from underlying OS
                CapiHandle.releaseHandle(instances, this,true);
            } catch(CapiException e) {
                // On failure, only ERROR_INVALID_PARAMETER drops the handle from the registry.
                // Every other error leaves it registered. In both cases the exception does not
                // leave close.
                if(e.getSystemError() == Error.ERROR_INVALID_PARAMETER)
                    CapiHandle.releaseHandle(instances, this,true);
            }
        }  
    }
    
    
    
    /************************** PROTECTED METHODS **********************************/
    
    /**
     * This constructor sets bookkeeping variables that must be around for
     * cleanup of the OS resources represented by this Handle use.
     */
    CryptProvider(long handle) {
        super(handle);
        // These are defaults until the native layer calls the setters. The hardware RNG stays off
        // until canUseHardwareRng is set to true.
        containerName = null;
        canUseHardwareRng = false;
        implementationType = CryptImplType.CRYPT_IMPL_UNKNOWN; //this will be filled at a later date.
        //Register this handle as in use by the underlying OS
        CapiHandle.registerHandle(instances,this);
    }
    
    /**
     * This method generates random data using the default random number generator
     *
     * @param length indicates the length of the random data to generate
     *
     * @exception com.solrator.toolkit.exceptions.CapiException if there was an error generating
     * random data.
     *
     * @return byte[] of generated random data
     */
    public static byte[] getRandomDataFromDefaultProvider(int length) throws CapiException {
    
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        //Lazy initialization of CAPI and JNI native methods
        if (!JniInitializer.isCapiInitialized()) {
            try {
                // This runs only when CAPI is not yet initialized. A link failure is turned into a
                // CapiException so callers see one checked failure type. The original error is not
                // attached to it.
                JniInitializer.initializeCapi();
            } catch (UnsatisfiedLinkError e) {
                throw new CapiException("Failed to load and initialize the default CAPI library");
            }
        }

        //No container is used; the provider is opened with the verify-context flags
        CryptProvider provider = getInstance(null, "Microsoft Base Cryptographic Provider v1.0", 
            ProviderType.PROV_RSA_FULL, 0xF0000000);     
    
        byte[] buffer = new byte[length];

        // Each call acquires and releases its own provider, so no handle outlives the call.
        try {
            provider.genRandom(buffer);
        } finally {
            // The provider is closed even when genRandom throws, so its handle is released on both
            // paths.
            provider.close();
        }
        
        return buffer;
    }
    
    /** 
     * Static Method that returns an instance of a CapiProvider object. The
     * provider corresponds to the provider defined by the container name,
     * a fully qualified provider name and a provider type. 
     * 
     * To obtain an exhaustive list of installed providers use the method
     * <bold>getProviders<bold>
     * 
     * <pre>
     *    //Phase 0: get all the installed providers - this is operating system dependent
     *     List providersList = CryptProvider.getProviders();
     *     System.out.println("Beginning Provider Inspection");
     *     for(int i =0; i < providersList.size(); i++)
     *     {
     *       ProviderInfo pi = (ProviderInfo)providersList.get(i);
     *       System.out.println("Provider Name : " + pi.getProviderName());
     *       System.out.println("Provider Type: " + pi.getProviderType());
     *     }
     *
     *
    
     *     String providerName = "Microsoft Base Cryptographic Provider v1.0";
     *     ProviderType providerType = ProviderType.PROV_RSA_FULL;
     *     String containerName = "MyContainer";
     *     int flags = CapiConstants.CRYPT_NEWKEYSET;
     *
     *     //Phase 1: Get / Create a new provider container given the name, type, flags
     *     cProvider = CryptProvider.getInstance( 
     *                                           containerName,
     *                                           providerName,
     *                                           providerType,
     *                                           flags);
     *
     *     //Perform some work here
     *
     *     // close to prevent resources being tied up
     *     cProvider.close();
     * </pre>
     * 
     * @param containerName  The name of the crypt container to access. This name
     * is optional and it's contents can be set to null.
     * @param providerName  The fully qualified provider name
     * @param providerType The type of the provider to associate with the CapiProvider object
     * returned, one of a set of values held in the CapiProviderTypes object.
     * @param flags  Flags to use when acquiring the context
     * 
     * @exception com.solrator.toolkit.exceptions.CapiException
     *
     * @return a CapiProvider object
     */
    public static CryptProvider getInstance(String containerName,
                                 String providerName,
                                 ProviderType providerType,
                                 int flags) throws CapiException {
                                 
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // The caller owns the returned provider and must close it. Keys and hashes created from it
        // record it as their provider.
        return JniCapi.acquireContext(containerName,
                                           providerName,
                                           providerType,
                                           flags);
    }
    
    /** Static method that returns a {@link ProviderInfo}
     * object only. This method is useful
     * if there is no intent to create a provider instance but
     * some information on what provider would be created by
     * a corresponding call to getInstance would be desired.
     * The example code that illustates providerInfo retrieval is:
     * <pre>
     * ProviderType providerType = ProviderType.PROV_RSA_FULL;
     * int flags = CapiConstants.CRYPT_DEFAULT;
     * ProviderInfo pInfoObject = CryptProvider.getDefaultProviderInfo(providerType,flags);
     * System.out.println("Provider opened is : " + pInfoObject.getProviderName());
     * </pre>
     * @param providerType The type of the provider to associate with the CapiProvider object
     * returned, one of a set of values held in the CapiProviderTypes object.
     * @param flags  Flags to use when acquiring the context
     * @return a {@link ProviderInfo} object that provides information on the
     * default provider that represents the provided type and flags.
     *
     * @exception CapiException Thrown if the default provider information cannot be obtained
    */
    public static ProviderInfo getDefaultProviderInfo(ProviderType providerType,
                                                            int flags) throws CapiException {
                                                            
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        // Only information is returned. No provider handle is created, so there is nothing to
        // close.
        return JniCapi.getDefaultProviderInfo(providerType, flags);
    }
    
    /** Returns a List of all the crypto providers within the system
     * represented within a list. The details to each type are displayed 
     * using the methods of {@link com.solrator.toolkit.capi.ProviderInfo}
     *      
     * 
     * @see com.solrator.toolkit.capi.ProviderInfo
     *
     * @exception com.solrator.toolkit.exceptions.CapiException upon internal error
     * @return a list of the current friendly providers supported by CAPI
     */
    public static List getProviders() throws CapiException {
    
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        return JniCapi.getProviders();
    }
    
    /** Returns a List that details all the types of providers that
     * a particular implementation is using.
     * For a list of possible provider types see {@link com.solrator.toolkit.capi.ProviderType}
     *
     * @exception com.solrator.toolkit.exceptions.CapiException
     * @return a list of types of providers supported by this specific implementation of CAPI
     */
    public static List getProviderTypes() throws CapiException {
    
        //security check
        SecurityEngine.assertCryptoOperationsAllowed();

        return JniCapi.getProviderTypes();
    }

    /** This method should be called everytime an handle is to be used.
     * It first does a check that the handle is being used with appropriate 
     * integrity.
     *
     */
    static void checkHandles(boolean alsoCheckStore) {
         // The label identifies this class in whatever the shared check reports.
         CapiHandle.checkHandles(alsoCheckStore, instances, "CryptProvider");
    }
}
