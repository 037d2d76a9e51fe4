package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The object handle used by {@link JniCapi} and {@link CapiUtil} to keep track
 * of certificate contexts.
 *
 * This class is used only internally.
 */
public class CertContext extends CapiHandle {

    private static Set openContexts = new HashSet();
    private byte[] certBytes = null;

    /**
     * Reports on every CertContext still registered in the shared openContexts set. Each
     * constructed instance registers itself, and only clearHandle or a successful close removes
     * it.
     */
    static void setLeakCheck(boolean action) {
        printOpenHandles(action, openContexts, "CertContext");
    }

    /**
     * Runs only while the handle is non-zero, so repeated calls do nothing. The entry is dropped
     * from openContexts before the base handle is cleared.
     */
    protected final void clearHandle() {
        boolean flag = (0L != getHandle());
        if (flag) {
            unregister(openContexts, this, false);
            super.clearHandle();
        }
    }

    /**
     * Creates a certificate context from the given certificate.
     *
     * @param encodingType
     * @param cert the certificate to wrap.
     * @throws CapiException is thrown on error.
     */
    public static CertContext createCertificateContext(int encodingType, X509Certificate cert) throws CapiException {
        byte[] certBytes;
        try {
            // Encoding failure is rethrown as CapiException with the original as its cause, so
            // callers handle a single exception type.
            certBytes = cert.getEncoded();
        } catch (CertificateEncodingException cee) {
            throw new CapiException("Unable to encode certificate", cee);
        }
        return JniCapi.a(encodingType, certBytes);
    }

    /**
     * Creates a certificate context holder to wrap the given pointer.
     *
     * @param pointer the pointer to the certificate context.
     */
    CertContext(long pointer) {
        // Registration happens in the constructor, so every wrapped pointer is tracked until it is
        // unregistered.
        super(pointer);
        register(openContexts, this);
    }

    public void close() {
        boolean flag = (0L != getHandle());
        if (flag) {
            // Unregistering and clearing happen only after the JniCapi call returns. If that call
            // throws, the exception is dropped and the handle stays non-zero and registered, so
            // close can be called again.
            try {
                JniCapi.c(this);
                unregister(openContexts, this, false);
                super.clearHandle();
            } catch (CapiException ce) {
                // Ignore
            }
        }
    }

    /**
     * Accessor method for the encoded certificate bytes.
     *
     * @return the encoded certificate bytes.
     */
    public byte[] getCertBytes() {
        // certBytes stays null until setCertBytes or loadCertBytes runs. The stored array itself
        // is returned, not a copy.
        return certBytes;
    }

    /**
     * Mutator for the certificate bytes.
     *
     * @param certBytes the certificate bytes.
     */
    void setCertBytes(byte[] certBytes) {
        this.certBytes = certBytes;
    }

    /**
     * Loads the certificate bytes.
     *
     * @throws CapiException is thrown on error.
     */
    void loadCertBytes() throws CapiException {
        setCertBytes(JniCapi.a(this));
    }

    public CertChainContext getCertificateChain(
        Date verifyTime,
        CertStore additionalStore,
        int flags
    )
        throws CapiException {

        return JniCapi.a(
            this,
            verifyTime,
            additionalStore,
            flags
        );
    }

    /**
     * Gets the provided certificate property. Currently, the supported
     * properties are:
     * <ul>
     *     <li>CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID - returns CryptKeyProvInfo</li>
     *     <li>CertPropertyId.CERT_SHA1_HASH_PROP_ID - returns byte[]</li>
     *     <li>CertPropertyId.CERT_ARCHIVED_PROP_ID - returns Boolean</li>
     *     <li>CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID - returns String</li>
     *     <li>CertPropertyId.ENTRUST_CAPI_PROP_ID - returns byte[]</li>
     * </ul>
     *
     * @param propId the property to get
     * @throws CapiException if the given propId is not currently supported.
     */
    public Object getCertificateProperty(
        CertPropertyId propId
    )
        throws CapiException {

        // Only these five ids are accepted; any other id fails here before any JniCapi call.
        if (
            (propId != CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID)
            && (propId != CertPropertyId.CERT_ARCHIVED_PROP_ID)
            && (propId != CertPropertyId.CERT_SHA1_HASH_PROP_ID)
            && (propId != CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID)
            && (propId != CertPropertyId.ENTRUST_CAPI_PROP_ID)
        ) {
            throw new CapiException("Given property id is not currently supported");
        }

        Object propInfo = null;
        // For key provider info, a fresh CryptKeyProvInfo is handed to JniCapi, and that same
        // object is returned. rawData is not used for this id.
        if (propId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) {
            propInfo = new CryptKeyProvInfo();
        }

        try {
            byte[] rawData = JniCapi.a(
                this,
                propId,
                propInfo
            );

            if (propId == CertPropertyId.CERT_ARCHIVED_PROP_ID) {
                // An int that if 0 is false, and true otherwise.
                int value = CapiConstants.readInt(rawData, 0);
                propInfo = (value != 0) ? Boolean.TRUE : Boolean.FALSE;
            } else if (
                (propId == CertPropertyId.CERT_SHA1_HASH_PROP_ID)
                || (propId == CertPropertyId.ENTRUST_CAPI_PROP_ID)
            ) {
                propInfo = rawData;
            } else if (propId == CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID) {
                // The bytes are turned into chars and any trailing NUL is removed, so callers get
                // a plain Java string.
                String friendlyName = new String(CapiConstants.bytesToChars(rawData));
                friendlyName = CapiConstants.stripTrailingNul(friendlyName);
                propInfo = friendlyName;
            }
        } catch (CapiException ce) {
            // CRYPT_E_NOT_FOUND means the certificate lacks this property. The method returns null
            // instead of throwing, and every other system error is rethrown.
            if (ce.getSystemError() == Error.CRYPT_E_NOT_FOUND) {
                propInfo = null;
            } else {
                throw ce;
            }
        }
        return propInfo;
    }

    /**
     * Sets the specified certificate property on the certificate.
     *
     * @param propId the identifier of the property to set.
     * @param propInfo the property being set.
     */
    public void setCertificateProperty(
        CertPropertyId propId,
        Object propInfo
    )
        throws CapiException {

        // Each id requires its own value type, and CERT_ARCHIVED_PROP_ID requires null. A mismatch
        // or an unsupported id throws before JniCapi is called.
        if (propId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) {
            if (!(propInfo instanceof CryptKeyProvInfo)) {
                throw new CapiException("Property for CERT_KEY_PROV_INFO_PROP_ID must be a CryptKeyProvInfo");
            }
        } else if (propId == CertPropertyId.CERT_ARCHIVED_PROP_ID) {
            if (propInfo != null) {
                throw new CapiException("Property for CERT_ARCHIVED_PROP_ID must be null");
            }
        } else if (propId == CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID) {
            if (!(propInfo instanceof String)) {
                throw new CapiException("Property for CERT_FRIENDLY_NAME_PROP_ID must be a String");
            }
        } else if (propId == CertPropertyId.ENTRUST_CAPI_PROP_ID) {
            if (!(propInfo instanceof Boolean)) {
                throw new CapiException("Property for ENTRUST_CAPI_PROP_ID must be a Boolean");
            }
        } else {
            throw new CapiException("Given property id is not currently supported");
        }

        JniCapi.b(
            this,
            propId,
            propInfo
        );
    }

    /**
     * Duplicates the current CertContext. The duplicate receives a copy of
     * the cached certBytes array.
     *
     * @return the duplicated handle.
     * @throws CapiException is thrown on error.
     */
    public CertContext duplicate()
            throws CapiException
    {
        CertContext ctx = JniCapi.b(this);
        // Copy the cached bytes over to the duplicate.
        ctx.certBytes = (this.certBytes == null) ? null : (byte[])this.certBytes.clone();

        return ctx;
    }

    public void deleteCertificateFromStore()
            throws CapiException
    {
        JniCapi.d(this);
    }

}
