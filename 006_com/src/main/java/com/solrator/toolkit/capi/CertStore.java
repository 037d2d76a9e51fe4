package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.HashSet;
import java.util.Set;

/**
 * The object handle used by {@link JniCapi} and {@link com.solrator.toolkit.capi.CapiUtil}
 * to keep track of certificate stores.
 *
 * This class is used only internally.
 */
public class CertStore extends CapiHandle {

    private static Set openStores = new HashSet();

    /**
     * Reports the CertStore handles still held in the shared openStores set.
     */
    static void setLeakCheck(boolean action) {
        printOpenHandles(action, openStores, "CertStore");
    }

    /**
     * Opens a certificate store.
     */
    public static CertStore openStore(
        CertStoreProvType storeProvider,
        int encodingType,
        CryptProvider provider,
        int flags,
        String storeName
    )
        throws CapiException {

        return JniCapi.a(
            storeProvider,
            encodingType,
            provider,
            flags,
            storeName
        );
    }

    public static CertStore openSystemStore(
        CryptProvider provider,
        String storeName
    )
        throws CapiException {

        return JniCapi.a(
            provider,
            storeName
        );
    }

    /**
     * Creates a certificate store context holder to wrap the given pointer.
     * This method is package visibility.
     *
     * @param pointer the pointer to the certificate store.
     */
    CertStore(long pointer) {
        super(pointer);
        register(openStores, this);
    }

    /**
     * Closes the certificate store.
     */
    public void close()
    {
        // A plain close passes 0 as the close flags.
        closeStore(0);
    }

    private void closeStore(int flags)
    {
        // Works only while the handle is non-zero. If the JniCapi call throws, the exception is
        // swallowed and the store stays registered.
        boolean flag = (0L != getHandle());
        if (flag) {
            try {
                JniCapi.a(
                    this,
                    flags
                );

                unregister(openStores, this, true);
            } catch (CapiException ce) {
                // Ignore
            }
        }
    }

    /**
     * Returns the next certificate in the indicated store.
     */
    public CertContext enumCertificatesInStore(
        CertContext previousContext
    )
        throws CapiException {

        return JniCapi.a(
            this,
            previousContext
        );
    }

    /**
     * Adds an existing CertContext to a cert store.
     */
    public void addCertificateContextToStore(
        CertContext certContext,
        CertStoreAddDisposition disposition
    )
        throws CapiException {

        JniCapi.a(
            this,
            certContext,
            disposition
        );
    }

    public CertContext findCertificateInStore(
        CertContext certContext
    )
        throws CapiException {

        // Finds the store's copy of a context by its SHA-1 hash property. Encoding type 0 and a
        // null previous context are passed.
        byte[] sha1bytes = (byte[]) certContext.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID);
        return JniCapi.a(
            this, 
            1,
            0, 
            CertFindType.CERT_FIND_SHA1_HASH,
            sha1bytes,
            null
        );
    }

    public CertContext findCertificateInStore(
        int encodingType,
        CertFindType type,
        Object params,
        CertContext prevContext
    )
        throws CapiException {

        // Only SHA-1 hash and property searches are accepted. Any other find type throws before
        // the native call.
        if (
            (type != CertFindType.CERT_FIND_SHA1_HASH)
            && (type != CertFindType.CERT_FIND_PROPERTY)
        ) {
            throw new CapiException("The given find type is not currently supported");
        }

        // A null params value fails this instanceof test as well, so params must be a non-null
        // byte array.
        if (!(params instanceof byte[]) ) {
            throw new CapiException("The parameter for the given property must be a byte array");
        }

        return JniCapi.a(
            this,
            1,
            encodingType,
            type,
            params,
            prevContext
        );
    }
}
