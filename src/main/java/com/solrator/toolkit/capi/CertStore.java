package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.lang.ref.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * A class to represent a MicroSoft CAPI certificate store
 */

public class CertStore extends CapiHandle
{
    private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();

    /**
     * System store names accepted by openSystemStore.
     */
    public static final String PERSONAL = "MY";
    public static final String TRUSTED_ROOT = "ROOT";
    public static final String INTERMEDIATE = "CA";

    static void reportOpenHandles(boolean dumpOpenHandles)
    {
        dumpOpenHandles(dumpOpenHandles, openHandles, "CertStore");
    }


    public static CertStore openStore(CertStoreProvType storeProv,
                                      int encodingType,
                                      CryptProvider provider,
                                      int flags,
                                      String storeName)
        throws CapiException
    {
        return JniCapi.openStoreWithStringParameter(storeProv, encodingType, provider, flags, storeName);
    }


    /**
     * Open the system certificate store corresponding to storeName
     *
     * @param provider a CryptProvider object to access the requested system certificate
     * 
     * @param storeName the name of system store to open. Use CertStore.PERSONAL
     *                  to access the personal store, CertStore.TRUSTED_ROOT to
     *                  access the trusted roots store, and CertStore.INTERMEDIATE
     *                  to access the intermediate certificates store
     *
     * @return a new CertStore object to manipulate the system certificate store
     */
    public static CertStore openSystemStore(CryptProvider provider, String storeName)
        throws CapiException
    {
        return JniCapi.openSystemStore(provider, storeName);
    }


    /**
     * Constructs a new <code>CertStore</code> object
     *
     * @param handle the JNI wrapped CAPI certificate store handle that this object
     *               represents
     */
    CertStore(long handle)
    {
        super(handle);

        registerHandle(openHandles, this);
    }


    /**
     * Closes the native JNI wrapped CAPI handle this object represents. After
     * calling this method other methods which require the handle will report
     * an error. Once close() is called the object can no longer be used.
     * 
     */
    public void close()
    {
        closeWithDisposition(0);
    }
    
    
    /**
     * Shared by close, which passes 0, and the flags go unchanged to the native close. A
     * CapiException is swallowed and leaves the handle non-zero and registered, so close may be
     * tried again.
     */
    private void closeWithDisposition(int dwFlags)
    {
        if (0 != this.getHandle())
        {
            try
            {
                JniCapi.closeStore(this, dwFlags);

                unregisterHandle(openHandles, this, true);
            }
            catch (CapiException e)
            {
                // Ignore error
            }
        }
    }
    
    
    /**
     * Enumerate over certificate store
     * 
     * @param context CertContext object to start the enumeration at
     * 
     * @return CertContext object of the next context in the store
     */
    public CertContext enumCertificatesInStore(CertContext context)
        throws CapiException
    {
        return JniCapi.enumCertificatesInStore(this, context);
    }
    
    
    /**
     * Add a certificate context to the specified store
     * 
     * @param context a CertContext object to add to the store
     * 
     * @param disposition disposition that will be used for the context
     */
    public void addCertificateContextToStore(CertContext context,
                                             CertStoreAddDisposition disposition)
        throws CapiException
    {
        JniCapi.addContextToStore(this, context, disposition);
    }

    
    /**
     * Looks for the provided CertContext in the store being accessed
     * 
     * @param context the CertContext object to search for
     * 
     * @return a CertContext object representing the desired CertContext if it
     *         was found
     */
    public CertContext findCertificateInStore(CertContext context)
        throws CapiException
    {
        // The search key is the SHA-1 hash property of the given context. If that property is
        // unset, getCertificateProperty returns null and null is passed on as the search value. No
        // previous context is given to the search.
        byte[] shaHash = (byte[]) context.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID);
        
        return JniCapi.findCertInStore(this, CapiConstants.X509_ASN_ENCODING, 0, CertFindType.CERT_FIND_SHA1_HASH, shaHash, null);
    }
    

        
    /**
     * Looks for a CertContext in the store being accessed depending on the find disposition provided
     * 
     * @param flags any additional behaviour flags
     *
     * @param findDisposition determines what property the CertContext will be searched for by 
     * 
     * @param findInfo parameter depends on findDisposition 
     *      findDisposition        findInfo 
     *      CERT_FIND_SHA1_HASH    byte[] shaHash - the SHA1 hash value to search for 
     *      CERT_FIND_PROPERTY     byte[] property - the property to look for 
     * 
     * @return a CertContext object representing the desired CertContext if it
     *         was found
     */
    public CertContext findCertificateInStore(int flags,
                                              CertFindType findDisposition,
                                              Object findInfo, 
                                              CertContext prevCertContext)
        throws CapiException
    {
        // Only SHA-1 hash and property searches are accepted. Any other type fails before reaching
        // CAPI.
        if ((findDisposition != CertFindType.CERT_FIND_SHA1_HASH) &&
            (findDisposition != CertFindType.CERT_FIND_PROPERTY))
        {
            throw new CapiException("The given find type is not currently supported");
        }
        
        // Both accepted types need a byte array. A null findInfo fails the instanceof test and is
        // rejected too.
        if (findInfo instanceof byte[] == false)
        {
            throw new CapiException("The parameter for the given property must be a byte array");
        }
        
        return JniCapi.findCertInStore(this, 
                         CapiConstants.X509_ASN_ENCODING,
                         flags,
                         findDisposition,
                         findInfo,
                         prevCertContext);
    }

}
