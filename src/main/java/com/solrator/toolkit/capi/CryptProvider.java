package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.lang.ref.Reference;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This class represents a MS-CAPI cryptographic service provider (CSP).
 */
public class CryptProvider extends CapiHandle
{
    private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();
    
    private ProviderInfo providerInfo = null;
    private String containerName = null;
    /**
     * Until the package-private setters below are called, there is no hardware RNG and the
     * implementation type is unknown.
     */
    private boolean hardwareRng = false;
    private CryptImplType implementationType = CryptImplType.CRYPT_IMPL_UNKNOWN;

    /**
     * Null until first loaded by getSupportedAlgorithms or supportsAlgorithm.
     */
    private List<ProviderAlgorithmInfo> supportedAlgorithms;

    static void reportOpenHandles(boolean dumpOpenHandles)
    {
        dumpOpenHandles(dumpOpenHandles, openHandles, "CryptProvider");
    }


    /**
     * Get CSP type information
     *
     * @return a List of ProviderInfo objects that represent the CSP types
     *         reported by CAPI
     */
    public static List<ProviderInfo> getProviderTypes()
        throws CapiException
    {
        // Every public method here first checks that crypto operations are allowed.
        SecurityEngine.assertCryptoOperationsAllowed();
        
        List<ProviderInfo> provList = new LinkedList<ProviderInfo>();
        
        int index = 0;
        
        try
        {
            // Enumerates indexes 0, 1, 2 and so on until CAPI reports ERROR_NO_MORE_ITEMS, which
            // ends the list normally. If that comes at index 0, the list is empty. Any other error
            // discards the partial list and propagates.
            for (;;)
            {
                provList.add(JniCapi.enumProviderTypes(index));
                
                index += 1;
            }
        }
        catch (CapiException e)
        {
            if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS)
            {
                return provList;
            }
            
            throw e;
        }
    }


    /**
     * Get CSP information
     *
     * @return a List of ProviderInfo objects that represent all the CSPs that 
     *         are installed on the current machine
     */
    public static List<ProviderInfo> getProviders()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        List<ProviderInfo> provList = new LinkedList<ProviderInfo>();
        
        int index = 0;
        
        try
        {
            // Same index enumeration as getProviderTypes, ending normally at ERROR_NO_MORE_ITEMS.
            for (;;)
            {
                provList.add(JniCapi.enumProviders(index));
                
                index += 1;
            }
        }
        catch (CapiException e)
        {
            if (e.getSystemError() == Error.ERROR_NO_MORE_ITEMS)
            {
                return provList;
            }
            
            throw e;
        }
    }

    
    /**
     * Get CSP information
     * 
     * @return a ProviderInfo object that represents the CSP with the specified name installed on the current machine 
     * 
     * If the CSP does not exist a CapiException is thrown indicating this
     */
    public static ProviderInfo getProviderInfo(String providerName)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // Every call enumerates all installed providers again. Names must match exactly, including
        // case.
        List<ProviderInfo> provList = CryptProvider.getProviders();
        
        for (ProviderInfo info : provList)
        {
            if (info.getProviderName().equals(providerName))
            {
                return info;
            }
        }
        
        // No provider with the given name was found
        throw new CapiException("The '" + providerName + "' cryptographic service provider does not exist in MSCAPI");
    }

    
    /**
     * Gets the first CSP that is available
     * 
     * @param providerNames array of the names of the CSPs to look for in MSCAPI
     * 
     * @return ProviderInfo object of the first CSP in the given array (with higher precedence for CSPs with lower index) 
     */
    public static ProviderInfo getFirstAvailableProvider(String[] providerNames)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        List<ProviderInfo> provList = CryptProvider.getProviders();
        
        // The caller's array sets precedence, not the enumeration order. Given {"A", "B"} with
        // both installed, A is returned. An empty array always ends in the exception below.
        for (int i = 0; i < providerNames.length; i += 1)
        {
            for(ProviderInfo info : provList)
            {
                if (info.getProviderName().equals(providerNames[i]))
                {
                    return info;
                }
            }
        }
        
        // No provider in the given list was found
        throw new CapiException("No cryptographic service providers in the given list were available!");
    }

    
    /**
     * Get the default CSP
     * 
     * @param provType a CryptProviderType - see CAPI documenation
     *
     * @param flags flags to govern the search behaviour
     */
    public static ProviderInfo getDefaultProviderInfo(ProviderType provType, int flags)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return JniCapi.getDefaultProvider(provType, flags);
    }

    /**
     * Get an instance of the <code>CryptProvider</code> that represents the
     * CAPI instance
     * 
     * @param containerName the name of the container to be used by the provider.
     *                      Use the default container of the provider by specifying null as 
     *                      the containerName value.
     * 
     * @param useProviderName the name of the provider to use for the creation of the CryptProvider
     *                        object
     *
     * @param providerType a ProviderType object that describes the type of CAPI provider
     *                     to create the <code>CryptProvider</code> object
     *
     * @param createFlags flags to govern the creation of the CryptProvider object
     */
    public static CryptProvider getInstance(String containerName,
                                            String useProviderName,
                                            ProviderType providerType,
                                            int createFlags)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return JniCapi.acquireContext(containerName, useProviderName, providerType, createFlags);
    }
    

    public static byte[] getRandomDataFromDefaultProvider(int numBytes)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // The CAPI library is loaded on first use. A failed native link is reported as
        // CapiException.
        if (false == JniInitializer.isCapiInitialized())
        {
            try
            {
                JniInitializer.initializeCapi();
            }
            catch (UnsatisfiedLinkError e)
            {
                throw new CapiException("Failed to load and initialize the default CAPI library");  
            }
        }

        // A fresh provider is acquired on each call and closed in the finally block below, even
        // when generating the bytes fails.
        CryptProvider provider = getInstance(null, 
                                             "Microsoft Base Cryptographic Provider v1.0", 
                                             ProviderType.PROV_RSA_FULL,
                                             CapiConstants.CRYPT_VERIFYCONTEXT);

        byte[] rand = new byte[numBytes];

        try
        {
            provider.genRandom(rand);
        }
        finally
        {              
            provider.close();
        }
        
        return rand;
    }

    /**
     * Constructs a new <code>CryptProvider</code> object
     *
     * @param handle the JNI wrapped CAPI crypto service provider
     *               handle that this object represents
     */
    CryptProvider(long handle)
    {
        super(handle);

        registerHandle(openHandles, this);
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
                JniCapi.releaseContext(this);

                unregisterHandle(openHandles, this, true);
            }
            catch (CapiException e)
            {
                // Only ERROR_INVALID_PARAMETER also unregisters and clears the handle. Other
                // failures leave it open and registered, so close can be retried.
                if (e.getSystemError() == Error.ERROR_INVALID_PARAMETER)
                {
                    unregisterHandle(openHandles, this, true);
                }
            }
        }
    }
    

    /**
     * Get the <code>ProviderInfo</code> object which is used to represent the CSP 
     * 
     */
    public ProviderInfo getProviderInfo()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return this.providerInfo;
    }

    
    /**
     * Get the name of the container used by the CryptProvider
     *
     */
    public String getContainerName()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return this.containerName;
    }


    /**
     * Get the algorithms supported by this CryptProvider
     *
     */
    public List<ProviderAlgorithmInfo> getSupportedAlgorithms()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // Fetched once and cached. Later calls return a read-only view of the same list.
        if (this.supportedAlgorithms == null)
        {
            this.supportedAlgorithms = JniCapi.enumAlgorithms(this);
        }
            
        return Collections.unmodifiableList(this.supportedAlgorithms);
    }


    /**
     * Checks if this CryptProvider supports the given algorithm
     */
    public boolean supportsAlgorithm(Algorithms alg)
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // Shares the cache with getSupportedAlgorithms. A lookup failure answers false and leaves
        // the cache null, so the next call tries again.
        if (this.supportedAlgorithms == null)
        {
            try
            {
                this.supportedAlgorithms = JniCapi.enumAlgorithms(this);
            }
            catch (CapiException e)
            {
                return false;
            }    
        }
            
        for (ProviderAlgorithmInfo algInfo : this.supportedAlgorithms)
        {
            if (algInfo.getAlgId() == alg)
            {
                return true;
            }
        }
        
        return false;
    }


    /**
     * Get the names of the containers associated
     * with the CAPI provider
     */
    public List<String> getContainers()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return JniCapi.enumContainers(this);
    }
 

    /**
     * Generates random bytes and places them in the array.
     * @param bytes byte array to fill
     */
    public void genRandom (byte[] bytes)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // Fills the whole array. A null array throws NullPointerException before any native call.
        JniCapi.genRandom(this, bytes, 0, bytes.length);
    }


    /**
     * Generate the bytes and place them in the array starting from offset
     * @param offset - offset starting point to put the random into
     * @param size - number of bytes to be generated
     */
    public void genRandom(byte[] bytes,
                          int offset,
                          int size)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        JniCapi.genRandom(this, bytes, offset, size);
    }
    
    
    /**
     * Generate random bytes of the specified size
     * @param size - size of the bytes to be generated
     */
    public byte[] genRandom(int size)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        // A negative size throws NegativeArraySizeException before any native call.
        byte[] bytes = new byte[size];
        
        JniCapi.genRandom(this, bytes, 0, bytes.length);
        
        return bytes;
    }
    

    /**
     * Check if the CryptProvider can access a Hardware RNG
     */
    public boolean canUseHardwareRng()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return hardwareRng;
    }
    

    /**
     * Force the CryptProvider to use a Hardware RNG for Random Number Generation
     */    
    public void forceUseHardwareRng()
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();

        // hardwareRng changes only through setHardwareRng. When it is false, this throws without
        // calling CAPI.
        if (! hardwareRng)
        {
            throw new CapiException("This provider does not support a hardware RNG");
        }
        else
        {
            JniCapi.setProvParam(this, ProviderParam.PP_USE_HARDWARE_RNG, null, 0);
        }
    }
    
    
    /**
     * Get the implementation type of this CryptProvider
     */
    public CryptImplType getImplementationType()
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return this.implementationType;
    }

    
    
    /**
     * Set the Provider Info for this CryptProvider
     */
    void setProviderInfo(ProviderInfo info)
    {
        // Stores a new ProviderInfo built from info rather than the caller's instance.
        providerInfo = new ProviderInfo(info);
    }


    /**
     * Set the name of the container used by the CryptProvider
     */
    void setContainerName(String containerName)
    {
        this.containerName = containerName;
    }


    /**
     * Set whether this CryptProvider has access to a hardware RNG
     */
    void setHardwareRng(boolean hardwareRng)
    {
        this.hardwareRng = hardwareRng;
    }


    /**
     * Set the implementation type of this CryptProvider
     */
    void setImplementationType(CryptImplType implType)
    {
        this.implementationType = implType;
    }
    

    /**
     * Sets a CSP's parameters
     *
     * @param param a CryptProviderParam which describes the parameter to set
     *
     * @param data parameters specific data
     */
    public void setCSPParam(ProviderParam param, byte[] data)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        JniCapi.setProvParam(this, param, data, 0);
    }

    
    /**
     * Gets a CSP's parameters
     *
     * @param param a CryptProviderParam which describes the parameter to get
     * 
     * @return a byte array which contains the result of the operation
     */
    public byte[] getCSPParam(ProviderParam param)
        throws CapiException
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        
        return JniCapi.getProvParam(this, param, 0);
    }
}
