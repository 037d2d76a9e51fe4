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
 * The object handle used by {@link JniCapi} and {@link com.solrator.toolkit.capi.CapiUtil}
 * to keep track of the provider object.
 *
 * This class is used only internally.
 */
public class CryptProvider extends CapiHandle {

    private static Set openProviders = new HashSet();

    private ProviderInfo providerInfo = null;
    private String containerName = null;
    private List supportedAlgorithms;

    private boolean hardwareRngSupported = false;
    private CryptImplType implType = CryptImplType.CRYPT_IMPL_UNKNOWN;

    static void setLeakCheck(boolean action) {
        // Reports the CryptProvider handles still held in openProviders.
        printOpenHandles(action, openProviders, "CryptProvider");
    }

    public static List getProviderTypes()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a();
    }

    public static List getProviders()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.b();
    }

    public static ProviderInfo getDefaultProviderInfo(
        ProviderType provType,
        int flags
    )
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a(
            provType,
            flags
        );
    }

    public static CryptProvider getInstance(
        String providerName,
        String containerName,
        ProviderType type,
        int flags
    )
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.a(
            providerName,
            containerName,
            type,
            flags
        );
    }

    public static byte[] getRandomDataFromDefaultProvider(int nBytesRequested)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // CAPI is initialized on first use. A failed native library load arrives as
        // UnsatisfiedLinkError and is rethrown as CapiException.
        if (!JniInitializer.isCapiInitialized()) {

            try {
                JniInitializer.initializeCapi();
            } catch (UnsatisfiedLinkError ule) {
                throw new CapiException("Failed to load and initialize the default CAPI library");
            }
        }

        CryptProvider defaultProvider = CryptProvider.getInstance(
            null,
            "Microsoft Base Cryptographic Provider v1.0",
            ProviderType.PROV_RSA_FULL,
            -268435456 // CRYPT_VERIFYCONTEXT
        );

        // A negative count fails here with NegativeArraySizeException. A count of 0 yields an
        // empty array.
        byte[] rand = new byte[nBytesRequested];
        try {
            defaultProvider.genRandom(rand);
        } finally {
            defaultProvider.close();
        }
        return rand;
    }

    /**
     * Creates a provider handle to wrap the given pointer.
     *
     * @param pointer the pointer to the provider.
     */
    CryptProvider(long pointer) {
        super(pointer);
        register(openProviders, this);
    }

    public void close()
    {
        boolean flag = (0L != getHandle());
        if (flag) {
            // The handle is dropped from tracking only on success or on ERROR_INVALID_PARAMETER.
            // Any other failure keeps it registered.
            try {
                JniCapi.a(this);
                unregister(openProviders, this, true);
            } catch (CapiException ce) {
                if (ce.getSystemError() == Error.ERROR_INVALID_PARAMETER) {
                    // The handle is no longer valid; stop tracking it.
                    unregister(openProviders, this, true);
                }
            }
        }
    }

    /**
     * Retrieves this provider's provider information. 
     *
     * @return this provider's provider information.
     */
    public ProviderInfo getProviderInfo() {

        SecurityEngine.assertCryptoOperationsAllowed();
        return providerInfo;
    }

    /**
     * Retrieves the name of the container this provider instance is connected to.
     *
     * @return the name of the container this provider instance is connected to. 
     */
    public String getContainerName() {

        SecurityEngine.assertCryptoOperationsAllowed();
        return containerName;
    }

    /**
     * Returns an immutable list of {@link ProviderAlgorithmInfo} objects
     * representing the algorithms supported by this provider
     */
    public List getSupportedAlgorithms()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // The algorithm list is fetched once and cached. Callers get an unmodifiable view of that
        // cached list.
        if (supportedAlgorithms == null) {
            supportedAlgorithms = JniCapi.b(this);
        }
        return Collections.unmodifiableList(supportedAlgorithms);
    }

    /**
     * Returns true if the given algorithm is supported by this provider.
     * False will be returned if CryptProvider is unable to determine the
     * list of supported algorithms from this crypto provider.
     */
    public boolean supportsAlgorithm(Algorithms algId) {

        SecurityEngine.assertCryptoOperationsAllowed();
        // A failed lookup returns false and leaves the cache null, so a later call tries the
        // lookup again.
        if (supportedAlgorithms == null) {
            try {
                supportedAlgorithms = JniCapi.b(this);
            } catch (CapiException ce) {
                return false;
            }
        }

        for (Iterator i = supportedAlgorithms.iterator(); i.hasNext(); ) {

            ProviderAlgorithmInfo info = (ProviderAlgorithmInfo) i.next();
            // Entries are matched by reference (==), not by equals.
            if (info.getAlgId() == algId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a list of Strings containing the names of all containers
     * available to this provider.
     *
     * @return a list of Strings containing the names of all containers
     *         available to this provider
     * @throws CapiException is thrown on error.
     */
    public List getContainers()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.c(this);
    }

    public void genRandom(byte[] buffer)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.a(
            this,
            buffer,
            0, // start
            buffer.length
        );
    }

    public void genRandom(byte[] buffer, int offset, int length)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.a(
            this,
            buffer,
            offset,
            length
        );
    }

    public byte[] genRandom(int nBytesRequested)
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] rand = new byte[nBytesRequested];
        JniCapi.a(
            this,
            rand,
            0, // start
            rand.length
        );
        return rand;
    }

    public boolean canUseHardwareRng() {

        SecurityEngine.assertCryptoOperationsAllowed();
        return hardwareRngSupported;
    }

    public void forceUseHardwareRng()
        throws CapiException {

        SecurityEngine.assertCryptoOperationsAllowed();
        // hardwareRngSupported defaults to false, so this throws until
        // setHardwareRngSupported(true) has run. The check comes before any native call.
        if (!hardwareRngSupported) {
            throw new CapiException("This provider does not support a hardware RNG");
        }
        JniCapi.a(
            this,
            ProviderParam.PP_USE_HARDWARE_RNG,
            null, // rgbData
            0 // flags
        );
    }

    public CryptImplType getImplementationType() {

        SecurityEngine.assertCryptoOperationsAllowed();
        return implType;
    }

    void setProviderInfo(ProviderInfo providerInfo) {
        // A new ProviderInfo is built from the argument, so the caller's instance is not the one
        // stored.
        this.providerInfo = new ProviderInfo(providerInfo);
    }

    /**
     * Mutator method allowing JNI to set the value of the current containerName.
     */
    void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    void setHardwareRngSupported(boolean hardwareRngSupported) {
        this.hardwareRngSupported = hardwareRngSupported;
    }

    void setImplementationType(CryptImplType impl) {
        this.implType = impl;
    }
}
