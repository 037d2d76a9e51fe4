package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * <p>Wrapper for a CAPI CSP handle.
 */
public class CryptProvider extends CapiHandle {
    /**
     * Shared by every CryptProvider object. The constructor and close() both pass this set and the
     * instance to inherited helpers. It is static, so one set covers all providers in the JVM.
     */
    private static Set instances = new HashSet();
    
    /**
     * Package-private switch. It passes the enable flag, the shared set and the label
     * "CryptProvider" to the inherited helper.
     */
    static void setInstanceTracking(boolean enable) {
        a(enable, instances, "CryptProvider");
    }
    
    private ProviderInfo providerInfo = null;
    private String containerName = null;
    private boolean hardwareRngSupported = false;
    private CryptImplType implType = CryptImplType.CRYPT_IMPL_UNKNOWN;
    private List supportedAlgorithms = null;
    
    /**
     * Returns a list of <code>ProviderType</code>s indicating all of the cryptographic service
     * provider types supported by the Crypto API.
     * @return a list of all of the provider types supported by the Crypto API
     * @throws CapiException if the underlying enumeration failed
     */
    public static List getProviderTypes() throws CapiException {
        // Every public method here calls this check before doing anything else, including the
        // plain getters.
        SecurityEngine.assertCryptoOperationsAllowed();
        List types = new LinkedList();
        // Indexes start at 0 and stop only when the enumeration reports ERROR_NO_MORE_ITEMS. A
        // system with no provider types therefore returns an empty list.
        for (int i = 0; /* forever */; ++i) {
            try {
                types.add( JniCapi.a(i) );
            }
            catch (CapiException c) {
                // This test compares by reference, so it depends on each system error code mapping
                // to a single Error instance.
                if ( c.getSystemError() == Error.ERROR_NO_MORE_ITEMS ) {
                    return types;
                }
                // Any other failure discards the types gathered so far and propagates.
                throw c;
            }
        }
    }
    
    /**
     * Returns a list of <code>ProviderInfo</code>s indicating all of the cryptographic service
     * providers supported by the Crypto API.
     * @return a list of all of the cryptographic service providers supported by the Crypto API
     * @throws CapiException if the underlying enumeration failed
     */
    public static List getProviders() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        List providers = new LinkedList();
        // Same end rule as getProviderTypes. ERROR_NO_MORE_ITEMS ends the list, and any other
        // error is rethrown with nothing partial returned.
        for (int i = 0; /* forever */; ++i) {
            try {
                providers.add( JniCapi.b(i) );
            }
            catch (CapiException c) {
                if ( c.getSystemError() == Error.ERROR_NO_MORE_ITEMS ) {
                    return providers;
                }
                throw c;
            }
        }
    }
    
    /**
     * Returns a {@link ProviderInfo} instance corresponding to the <code>String</code> name of 
     * the cryptographic service provider.
     * @param name the <code>String</code> name of the cryptographic service provider of interest
     * @return a {@link ProviderInfo} instance corresponding to the <code>String</code> name of 
     * the cryptographic service provider
     * @throws CapiException if the providers could not be enumerated, or if the list of 
     * cryptographic service providers did not contain any <code>ProviderInfo</code> 
     * which had the given provider name
     * @see #getProviders()
     */
    public static ProviderInfo getProviderInfo(String name) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Get the list of possible providers, look for the one whose name matches the given name
        List providers = CryptProvider.getProviders();
        // Nothing is cached, so every lookup enumerates all providers again.
        for (Iterator i = providers.iterator(); i.hasNext(); ) {
            ProviderInfo info = (ProviderInfo) i.next();
            // The match is case-sensitive, and the first provider in enumeration order wins if two
            // share a name. A null name never matches and ends in the CapiException below.
            if ( info.getProviderName().equals(name) )
                return info;
        }
        // Didn't find the given provider - throw
        throw new CapiException("The '" + name + "' cryptographic service provider does not exist in MSCAPI");
    }
    
    /**
     * Returns the <code>ProviderInfo</code> for the first provider in the given array of potential 
     * provider names which is found in the list of all providers on the system.
     * @param names array of potential providers
     * @return the <code>ProviderInfo</code> for the first provider in the given array of potential 
     * provider names which is found in the list of all providers on the system
     * @throws CapiException if the providers could not be enumerated, or if none of the provider 
     * names in the given <code>names</code> array was found
     * @throws NullPointerException if the given <code>names</code> is <code>null</code>
     */
    public static ProviderInfo getFirstAvailableProvider(String[] names) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The providers are enumerated once and reused for every candidate name.
        List providers = getProviders();
        // Look for first provider in list whose name matches one of the possible provider names
        for (int i = 0; i < names.length; i++) {
            for ( Iterator p = providers.iterator(); p.hasNext(); ) {
                ProviderInfo pInfo = (ProviderInfo) p.next();
                if ( pInfo.getProviderName().equals(names[i]) )
                    return pInfo;
            }
        }
        // Didn't find any of the providers - throw
        throw new CapiException("No cryptographic service providers in the given list were available!");
    }
    
    /**
     * Returns the <code>ProviderInfo</code> of the default CSP of a given type.
     * @param type the <code>ProviderType</code> of the CSP
     * @param defaultType the <code>int</code> flags passed to the underlying call
     * @return the <code>ProviderInfo</code> of the default CSP of a given type
     * @throws CapiException if the underlying call failed
     */
    public static ProviderInfo getDefaultProviderInfo(ProviderType type, int defaultType) 
                                                            throws CapiException 
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a(type, defaultType);
    }
    
    /**
     * Returns an instance of the <code>CryptProvider</code> wrapper class.
     * @param containerName the name of the container to open
     * @param providerName the name of the provider instance which should be returned
     * @param type the type of the provider instance which should be returned 
     * @param flag the flag specifying the desired access to the key container
     * @return an instance of the <code>CryptProvider</code> wrapper class
     * @throws CapiException if the provider could not be acquired
     * @see #close()
     */
    public static CryptProvider getInstance(
            String containerName, 
            String providerName, 
            ProviderType type,
            int flag) throws CapiException 
    {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a(containerName, providerName, type, flag);
    }
    
    /**
     * Returns the specified number of bytes of random data generated using the 
     * "Microsoft Base Cryptographic Provider v1.0" CAPI provider.
     * @param numBytesRequested the number of bytes of random data to return
     * @return the specified number of bytes of random data
     * @throws CapiException if the CAPI library could not be loaded and initialized, or if 
     * the provider could not be acquired or failed to generate the data
     * @see #getInstance(java.lang.String, java.lang.String, 
     * com.solrator.toolkit.capi.ProviderType, int) 
     * @see #close()
     */
    public static byte[] getRandomDataFromDefaultProvider(int numBytesRequested) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The library is loaded only when first needed. A link failure surfaces as CapiException,
        // without the original error attached.
        if ( !JniInitializer.isCapiInitialized() ) {
            try {
                JniInitializer.initializeCapi();
            }
            catch (UnsatisfiedLinkError e) {
                throw new CapiException("Failed to load and initialize the default CAPI library");
            }
        }
        // A fresh provider is acquired on every call and closed in the finally below, so nothing
        // stays open between calls.
        CryptProvider provider = getInstance(
                                        null, 
                                        "Microsoft Base Cryptographic Provider v1.0", 
                                        ProviderType.PROV_RSA_FULL, 
                                        -268435456 // CRYPT_VERIFYCONTEXT
                                    );
        byte[] rndData = new byte[numBytesRequested];
        try {
            provider.genRandom(rndData);
        }
        finally {
            // This runs even when generation throws, so the handle is released on both paths.
            provider.close();
        }
        return rndData;
    }
    
    /**
     * Package-private, so only code in this package can build an instance from a raw handle.
     */
    CryptProvider(long handle) {
        super(handle);
        a(instances, this);
    }
    
    /**
     * Releases the provider handle.
     */
    @Override
    public void close() {
        // A zero handle skips all work, so close() on such an instance does nothing.
        if (0L != this.getHandle()) {
            try {
                JniCapi.a(this);
                a(instances, this, true);
            }
            catch (CapiException ce) {
                // ERROR_INVALID_PARAMETER still gets the same bookkeeping call as success. Every
                // other CapiException is swallowed without it, so close() never throws.
                if (ce.getSystemError() == Error.ERROR_INVALID_PARAMETER) {
                    a(instances, this, true);
                }
            }
        }
    }

    /**
     * Returns the <code>ProviderInfo</code> instance describing the properties of the cryptographic
     * service provider to which this <code>CryptProvider</code> instance corresponds.
     * @return the <code>ProviderInfo</code> instance describing the properties of the cryptographic
     * service provider to which this <code>CryptProvider</code> instance corresponds
     */
    public ProviderInfo getProviderInfo() {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Returns the stored instance itself, not a new one per call.
        return this.providerInfo;
    }

    /**
     * Returns the name of the key container to which this instance of <code>CryptProvider</code> 
     * corresponds.
     * @return the name of the key container to which this instance of <code>CryptProvider</code> 
     * corresponds
     */
    public String getContainerName() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return this.containerName;
    }
     
    /**
     * Returns an immutable view of the list of all of the algorithms supported by this CSP. 
     * The list is obtained on the first call and cached afterwards.
     * <p>An <code>UnsupportedOperationException</code> is thrown if an attempt is made to modify 
     * the returned list (see also {@link #supportsAlgorithm(Algorithms)}).
     * @return an immutable view of the list of all of the algorithms supported by this CSP
     * @throws CapiException if the algorithms could not be obtained
     */
    public List getSupportedAlgorithms() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The field is filled only on success. If the native call throws, it stays null and the
        // next call tries again.
        if (this.supportedAlgorithms == null) {
            this.supportedAlgorithms = JniCapi.b(this);
        }
        // Each call wraps the same cached list, so callers cannot alter the cache through it.
        return Collections.unmodifiableList(this.supportedAlgorithms);
    }
     
    /**
     * Checks whether or not the given algorithm is supported by this CSP instance, returning
     * <code>true</code> if a matching algorithm is found, <code>false</code> if no such algorithm is 
     * found or if the supported algorithms could not be obtained.
     * @param algId the algorithm identifier to check
     * @return <code>true</code> if the algorithm is available, <code>false</code> otherwise
     * @see #getSupportedAlgorithms()
     */
    public boolean supportsAlgorithm(Algorithms algId) {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Shares the cache with getSupportedAlgorithms. A failed load is reported as false rather
        // than as an error, and is retried on the next call.
        if (this.supportedAlgorithms == null) {
            try {
                this.supportedAlgorithms = JniCapi.b(this);
            }
            catch (CapiException ce) {
                return false;
            }
        }
        for ( Iterator iter = this.supportedAlgorithms.iterator(); iter.hasNext(); ) {
            ProviderAlgorithmInfo info = (ProviderAlgorithmInfo) iter.next();
            // Algorithm identifiers are compared by reference.
            if ( info.getAlgId() == algId ) 
                return true;
        }
        return false;
    }
    
    /**
     * Returns a list of the containers available in this CSP.
     * @return a list of the containers available in this CSP
     * @throws CapiException if the underlying call failed
     */
    public List getContainers() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.c(this);
    }
    
	/**
	 * <p>Generates cryptographically random bytes, filling the given array completely.</p>
	 * @param data the array to fill with random data
	 * @throws CapiException if the underlying call failed
	 * @throws NullPointerException if the <code>data</code> is <code>null</code>
	 * @see #genRandom(byte[], int, int)
	 */
	public void genRandom(byte[] data) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
		// A null array throws NullPointerException at data.length, before any native call.
		JniCapi.a(this, data, 0, data.length);
	}

    /**
     * <p>Generates cryptographically random bytes into the given range of the array.</p>
     * @param data the array to fill with random data
     * @param offset the offset in the <code>byte</code> array at which to start filling in data.
     * @param length the length of the data to generate
     * @throws CapiException if the underlying call failed
     * @see #genRandom(byte[])
     */
    public void genRandom(byte[] data, int offset, int length) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // No bounds check is done here; offset and length are passed through unchanged.
        JniCapi.a(this, data, offset, length);
    }

    /**
	 * <p>Generates and returns the requested number of cryptographically random bytes.</p>
	 * @param len the number of random bytes to generate.
	 * @return the random bytes
	 * @throws CapiException if the underlying call failed
	 * @see #genRandom(byte[], int, int)
	 */
	public byte [] genRandom(int len) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
		// A negative len throws NegativeArraySizeException before the native call. Zero gives an
		// empty array.
		byte[] data = new byte[len];
		JniCapi.a(this, data, 0, data.length);
		return data;
	}
    
    /**
     * Checks whether or not this CSP can use a hardware RNG.
     * @return <code>true</code> if this CSP can use a hardware RNG, <code>
     * false</code> otherwise.
     */
    public boolean canUseHardwareRng() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return this.hardwareRngSupported;
    }
    
    /**
     * Forces this CSP to use its hardware RNG, throwing a <code>CapiException</code>
     * if no hardware RNG is available.
     * @throws CapiException if no hardware RNG is available, or if setting the
     * <code>PP_USE_HARDWARE_RNG</code> parameter failed
     */
    public void forceUseHardwareRng() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // This uses the flag recorded through setHardwareRng rather than querying the CSP, so it
        // is only as current as the last call to that setter.
        if ( !this.hardwareRngSupported ) {
            throw new CapiException("This provider does not support a hardware RNG");
        }
        // The parameter is set with no data and flags 0.
        JniCapi.a(this, ProviderParam.PP_USE_HARDWARE_RNG, null, 0);
    }
    
    /**
     * Returns the implementation type of this CSP.
     * @return the implementation type of this CSP
     */
    public CryptImplType getImplementationType() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return this.implType;
    }
    
    void setProviderInfo(ProviderInfo info) {
        // Stores a new ProviderInfo built from info, not the caller's object.
        this.providerInfo = new ProviderInfo(info);
    }
    
    void setContainerName(String name) {
        this.containerName = name;
    }
    
    void setHardwareRng(boolean hardwareRngSupported) {
        this.hardwareRngSupported = hardwareRngSupported;
    }
    
    void setImplementationType(CryptImplType implType) {
        this.implType = implType;
    }
    
    /**
     * <p>Sets the specified parameter for this CSP.
     * @param paramType the parameter to set
     * @param data the <code>byte</code> array holding the parameter value
     * @throws CapiException if the underlying call failed
     */
    public void setCSPParam(ProviderParam paramType, byte[] data) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Flags are always 0.
        JniCapi.a(this, paramType, data, 0);
    }
    
    /**
     * <p>Gets the specified parameter for this CSP.
     * @param paramType the parameter to get
     * @return the parameter data
     * @throws CapiException if the underlying call failed
     */
    public byte[] getCSPParam(ProviderParam paramType) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a(this, paramType, 0);
    }
}
