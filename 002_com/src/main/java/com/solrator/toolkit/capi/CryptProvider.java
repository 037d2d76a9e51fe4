/*
 * Wraps a native CAPI provider context handle and offers provider-wide queries, random generation
 * and algorithm lookup, all through JniCapi. Every public method except close first calls
 * SecurityEngine.assertCryptoOperationsAllowed. Contexts come from getInstance, which delegates to
 * JniCapi.acquireContext. The package-private setters store descriptive data that the getters
 * return unchanged. The constructor hands each context, with the class-wide instances set, to
 * addInstance, and close releases the native handle and removes it from that set.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CryptProvider extends CapiHandle {

    /**
     * Shared by every CryptProvider: the constructor adds to it, close removes from it, and
     * setInstanceTracking passes it to setTracking with this class's label.
     */
    private static Set instances = new HashSet();

    static void setInstanceTracking(boolean trackInstances) {
        setTracking(trackInstances, instances, "CryptProvider");
    }

    public static List getProviderTypes() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getProviderTypes();
    }

    public static List getProviders() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getProviders();
    }

    public static ProviderInfo getDefaultProviderInfo(ProviderType providerType, int flags) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getDefaultProviderInfo(providerType, flags);
    }

    public static CryptProvider getInstance(String containerName, String providerName,
                                            ProviderType providerType, int desiredAccess) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.acquireContext(containerName, providerName, providerType, desiredAccess);
    }

    public static byte[] getRandomDataFromDefaultProvider(int bytes) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();

        // The native library is loaded only if it has not been loaded yet, and an
        // UnsatisfiedLinkError from loading becomes a CapiException so callers handle one checked
        // exception type.
        if (!JniInitializer.isCapiInitialized()) {
            try {
                JniInitializer.initializeCapi();
            } catch (UnsatisfiedLinkError ule) {
                throw new CapiException("Failed to load and initialize the default CAPI library");
            }
        }

        // 0xF0000000 is CRYPT_VERIFYCONTEXT: no key container is needed for random data
        CryptProvider context = CryptProvider.getInstance(null, "Microsoft Base Cryptographic Provider v1.0",
                ProviderType.PROV_RSA_FULL, 0xF0000000);
        byte[] randomData = new byte[bytes];
        // close runs in finally so the context is released whether or not genRandom throws;
        // because close catches CapiException itself, it cannot replace genRandom's exception.
        try {
            context.genRandom(randomData);
        } finally {
            context.close();
        }
        return randomData;
    }

    private ProviderInfo providerInfo = null;
    private String containerName = null;
    private boolean hardwareRng = false;
    private CryptImplType implementationType = CryptImplType.CRYPT_IMPL_UNKNOWN;
    private List supportedAlgorithms;

    CryptProvider(long handle) {
        super(handle);
        addInstance(instances, this);
    }

    @Override
    public void close() {
        if (0 != getHandle()) {
            // The instance leaves the tracking set only when releaseContext succeeds or fails with
            // ERROR_INVALID_PARAMETER (code 0x57, compared by reference to the registered
            // constant); any other CapiException is swallowed and the instance stays tracked.
            try {
                JniCapi.releaseContext(this);
                removeInstance(instances, this, true);
            } catch (CapiException e) {
                // Anyway this CryptProvider is not valid anymore
                if (e.getSystemError() == Error.ERROR_INVALID_PARAMETER) {
                    removeInstance(instances, this, true);
                }

            }
        }
    }

    public ProviderInfo getProviderInfo() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return providerInfo;
    }

    public String getContainerName() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return containerName;
    }

    public List getSupportedAlgorithms() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Cached after the first successful call; if JniCapi throws, the field stays null and the
        // next call queries again. The unmodifiable view keeps callers from altering the cache.
        if (null == supportedAlgorithms) {
            supportedAlgorithms = JniCapi.getSupportedAlgorithms(this);
        }
        return Collections.unmodifiableList(supportedAlgorithms);
    }

    public boolean supportsAlgorithm(Algorithms alg) {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Unlike getSupportedAlgorithms, a failure to load the list gives false instead of an
        // exception, and a later call retries.
        if (null == supportedAlgorithms) {
            try {
                supportedAlgorithms = JniCapi.getSupportedAlgorithms(this);
            } catch (CapiException e) {
                return false;
            }
        }

        // Linear scan where getAlgId converts each stored int through Algorithms.intToAlgorithms;
        // == matches only when that conversion yields the same object as alg.
        Iterator iterator = supportedAlgorithms.iterator();
        ProviderAlgorithmInfo current;
        while (iterator.hasNext()) {
            current = (ProviderAlgorithmInfo) iterator.next();
            if (current.getAlgId() == alg) {
                return true;
            }
        }
        return false;
    }

    public List getContainers() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        return JniCapi.getContainers(this);
    }

    public void genRandom(byte[] buffer) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.genRandom(this, buffer, 0, buffer.length);
    }

    public void genRandom(byte[] buffer, int offset, int length) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        JniCapi.genRandom(this, buffer, offset, length);
    }

    public byte[] genRandom(int bytes) throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        byte[] buffer = new byte[bytes];
        JniCapi.genRandom(this, buffer, 0, buffer.length);
        return buffer;
    }

    public boolean canUseHardwareRng() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return hardwareRng;
    }

    public void forceUseHardwareRng() throws CapiException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // The stored flag is checked first, so a provider without a hardware RNG fails here with
        // no native call; otherwise PP_USE_HARDWARE_RNG is set with no data and zero flags.
        if (!hardwareRng) {
            throw new CapiException("This provider does not support a hardware RNG");
        }
        JniCapi.setProviderParam(this, ProviderParam.PP_USE_HARDWARE_RNG, null, 0);
    }

    public CryptImplType getImplementationType() {
        SecurityEngine.assertCryptoOperationsAllowed();
        return implementationType;
    }

    void setProviderInfo(ProviderInfo providerInfo) {
        // Keeps a new ProviderInfo built by its copy constructor rather than the caller's object;
        // getProviderInfo returns this stored object itself.
        this.providerInfo = new ProviderInfo(providerInfo);
    }

    void setContainerName(String containerName) {
        this.containerName = containerName;
    }

    void setHardwareRng(boolean hardwareRng) {
        this.hardwareRng = hardwareRng;
    }

    void setImplementationType(CryptImplType implementationType) {
        this.implementationType = implementationType;
    }

}
