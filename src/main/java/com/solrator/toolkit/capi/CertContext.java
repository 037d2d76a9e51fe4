package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.lang.ref.Reference;
import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A class to represent a MicroSoft CAPI certificate context
 */
public class CertContext extends CapiHandle
{
    private static Set<Reference<CapiHandle>> openHandles = new HashSet<Reference<CapiHandle>>();
    
    private byte[]  certBytes = null;

    static void reportOpenHandles(boolean dumpOpenHandles)
    {
        dumpOpenHandles(dumpOpenHandles, openHandles, "CertContext");
    }


    /**
     * Clears the handle value so that the handle cannot be used hereafter,
     * and removes this object from the set of open handles.
     */
    @Override
    public final void clearHandle()
    {
        // Zero means already cleared, so repeated calls do nothing. Unregistering passes
        // nullHandle false because true would call this method again while the handle is still
        // non-zero and recurse.
        if (0 != this.getHandle())
        {
            unregisterHandle(openHandles, this, false);
            
            super.clearHandle();
        }
    }
    
    
    /**
     * Creates a Microsoft CAPI certificate context suitable for use with this class, from a
     * provided X.509 certificate object
     * 
     * @param encodingType the encoding type of the certificate
     * @param cert the IAIK X.509 certificate object to create the certificate context from 
     */
    public static CertContext createCertificateContext(int encodingType,
                                                       X509Certificate cert)
        throws CapiException
    {
        byte[] certBytes;
        try
        {
            certBytes = cert.getEncoded();
        }
        catch (CertificateEncodingException e)
        {
            // Encoding failures surface as CapiException, the only checked error this method
            // declares.
            throw new CapiException("Unable to encode certificate", e);
        }

        return JniCapi.createCertContext(encodingType, certBytes);
    }

    
    /**
     * Creates a Microsoft CAPI certificate context suitable for use with this class, from a
     * provided X.509 certificate object
     * 
     * @param cert the IAIK X.509 certificate object to create the certificate context from 
     */
    public static CertContext createCertificateContext(X509Certificate cert)
        throws CapiException
    {
        return createCertificateContext(CapiConstants.X509_ASN_ENCODING, cert);
    }
    
    
    /**
     * Constructs a new <code>CertContext</code> object
     *
     * @param handle the JNI wrapped CAPI certificate handle that this object
     *               represents
     */
    CertContext(long handle)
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
        if (0 != this.getHandle())
        {    
            // If the native free throws, the handle stays non-zero and registered, so close can be
            // called again.
            try
            {
                JniCapi.freeCertContext(this);

                unregisterHandle(openHandles, this, false);

                // The base clearHandle is called directly because the override would scan the
                // registry a second time.
                super.clearHandle();
            }
            catch (CapiException e)
            {
                // Ignore error
            }
        }
    }
    
    
    /**
     * Gets X.509 certificate bytes
     * 
     * @return Array of bytes in X.509 encoding
     */
    public byte[] getCertBytes()
    {
        // Returns the stored array itself. It is null until loadCertBytes or setCertBytes supplies
        // bytes.
        return this.certBytes;
    }
    
    
    /**
     * Sets the X.509 certificate bytes of this object
     * 
     * @param certBytes Array of bytes in X.509 encoding
     */
    void setCertBytes(byte[] certBytes)
    {
        this.certBytes = certBytes;
    }
    
    
    /**
     * Loads the X509 certificate bytes from this object
     */
    void loadCertBytes()
        throws CapiException
    {
        this.setCertBytes(JniCapi.getCertBytes(this));
    }
    
    
    /**
     * Creates a CertChainContext object based on this object and the specified context
     * 
     * @param time a Date object which represents the time for which the certificate context is
     *             to be considered valid
     * 
     * @param addStore a CertStore object to use as an additional store to search when
     *                 building the certificate context chain
     *
     * @param flags a set of bit-wise OR-ed flags to control the building of
     *              the certificate chain
     */ 
    public CertChainContext getCertificateChain(Date time,
                                                CertStore addStore,
                                                int flags)
        throws CapiException
    {
        return JniCapi.getCertificateChain(this, time, addStore, flags);
    }
    
    
    /**
     * Gets the value of a certificate property for this object
     *
     * @param propId the certificate property to get
     *
     * @return the requested certificate property value, or null if the
     *         property is not set
     */
    public Object getCertificateProperty(CertPropertyId propId)
        throws CapiException
    {
        if (propId == null)
        {
            throw new IllegalArgumentException("The certificate property ID is required (cannot be null)");
        }

        try
        {
            return JniCapi.getContextProperty(this, propId);
        }
        catch (CapiException e)
        {
            // Ignore the case where the property for the context has
            // not been set.
            if (e.getSystemError() == Error.CRYPT_E_NOT_FOUND)
            {
                // CRYPT_E_NOT_FOUND means the property is not set on this context, which is
                // reported as null. Any other error is rethrown.
                return null;
            }

            throw e;
        }
    }
    
    
    /**
     * Sets the value of a certificate property for this object
     *
     * @param propId the certificate property to set
     *
     * @param propValue for certain propIds passing null is not an error;
     * Boolean.TRUE is used as the value in these cases.
     */
    public void setCertificateProperty(CertPropertyId propId,
                                       Object propValue)
        throws CapiException
    {
        if (propId == null)
        {
            throw new IllegalArgumentException("The certificate property ID is required (cannot be null)");
        }

        // For these flag-like properties a missing value means the flag is set, so null becomes
        // Boolean.TRUE. Every other property rejects null.
        if (propValue == null)
        {
            if (propId == CertPropertyId.CERT_ARCHIVED_PROP_ID ||
                propId == CertPropertyId.EE_CERT_PROP_ROAMING ||
                propId == CertPropertyId.EE_CERT_PROP_ROLLOVER_NOT_ALLOWED ||
                propId == CertPropertyId.EE_CERT_PROP_MISSING_CERT_HISTORY ||
                propId == CertPropertyId.EE_CERT_PROP_NO_OCSP_CHECKING)
            {
                propValue = Boolean.TRUE;
            }
            else
            {
                throw new IllegalArgumentException("The certificate property value is required (cannot be null)");
            }
        }

        JniCapi.setContextProperty(this, propId, propValue);
    }


    /**
     * Deletes a certificate property from this object
     *
     * @param propId the certificate property ID of the property to be deleted
     */
    public void deleteCertificateProperty(CertPropertyId propId)
        throws CapiException
    {
        if (propId == null)
        {
            throw new IllegalArgumentException("The certificate property ID is required (cannot be null)");
        }

        // A null value is what requests deletion. setCertificateProperty never forwards null,
        // because it either substitutes Boolean.TRUE or throws.
        Object noValue = null;
        JniCapi.setContextProperty(this, propId, noValue);
    }


    /**
     * Duplicates this certificate context.
     * <p>
     * The returned CertContext must be closed with a call to its close()
     * method when the returned handle is no longer required.
     *
     * @return the certificate context created in this method call
     */
    public CertContext duplicate()
        throws CapiException
    {
        CertContext dupCertContext = JniCapi.duplicateCertContext(this);

        // Also copy the context's encoded certificate bytes for later reuse
        byte[] newCertBytes = (this.certBytes == null) ? null : this.certBytes.clone();
        // The duplicate gets its own array, so later changes to one context's bytes do not reach
        // the other. A null stays null. The caller must close the duplicate separately.
        dupCertContext.setCertBytes(newCertBytes);

        return dupCertContext;
    }


    /**
     * Deletes the certificate context from its certificate store.
     */
    public void deleteCertificateFromStore()
        throws CapiException
    {
        JniCapi.deleteCertFromStore(this);
    }
}
