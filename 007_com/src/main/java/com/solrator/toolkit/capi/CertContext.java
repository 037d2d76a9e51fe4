package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateEncodingException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class CertContext extends CapiHandle {


  private byte[] certBytes = null;
  private static Set<CertContext> openHandles = new HashSet<CertContext>();

  /**
   * This method deletes the certificate from its cert store.
   *
   * @throws CapiException
   */
  public void deleteCertificateFromStore() throws CapiException {
    JniCapi.certDeleteCertificateFromStore(this);
  }

  public CertContext duplicate() throws CapiException {
    CertContext cc = JniCapi.certDuplicateCertificateContext(this);
    // The copy gets its own array, so changing one context's bytes never reaches the other.
    // A null certBytes stays null.
    cc.certBytes = (this.certBytes == null) ? null : (byte[]) this.certBytes.clone();
    return cc;
  }


  /**
   * This method sets a property for a certificate.  The value of
   * each property differs depending on the one being set.
   *
   * @param certPropId CertPropertyId
   * @param certProperty Object this can also be null base on the
   *        type of property
   * @throws CapiException
   */
  public void setCertificateProperty(CertPropertyId certPropId,
                                       Object certProperty)
                                       throws CapiException {

    // check the value type required by each supported property
    if (certPropId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) {
      // Types are checked here so that a wrong value is rejected before any native call.
      if (!(certProperty instanceof CryptKeyProvInfo)) {
        throw new CapiException("Property for CERT_KEY_PROV_INFO_PROP_ID must be a CryptKeyProvInfo");
      }
    }
    // make sure we don't have a property other than null
    else if (certPropId == CertPropertyId.CERT_ARCHIVED_PROP_ID) {
      if (null != certProperty) {
        throw new CapiException("Property for CERT_ARCHIVED_PROP_ID must be null");
      }
    }
    else if (certPropId == CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID) {
      if (!(certProperty instanceof String)) {
        throw new CapiException("Property for CERT_FRIENDLY_NAME_PROP_ID must be a String");
      }
    } else if ( certPropId == CertPropertyId.ENTRUST_CAPI_PROP_ID) {
      if ((!(certProperty instanceof Boolean))) {
        throw new CapiException("Property for ENTRUST_CAPI_PROP_ID must be a Boolean");
      }
    } else {
      // Only the four ids above can be set. CERT_SHA1_HASH_PROP_ID can be read but not set.
      throw new CapiException("Given property id is not currently supported");
    }
    // Reached only after the id and value type passed the checks above.
    JniCapi.certSetCertificateContextProperty(this, certPropId, certProperty);
  }

  /**
   * This method gets a property of a certificate.  The type of the
   * returned value differs depending on the property.
   *
   * @param certPropId CertPropertyId
   * @return the property value, or null if the certificate does not have it
   * @throws CapiException
   */
  public Object getCertificateProperty(CertPropertyId certPropId)
                                       throws CapiException {
    Object o  = null;
    // The readable set differs from the settable one. CERT_FRIENDLY_NAME_PROP_ID can be set here
    // but not read.
    if (!((certPropId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) ||
          (certPropId == CertPropertyId.CERT_ARCHIVED_PROP_ID) ||
          (certPropId == CertPropertyId.CERT_SHA1_HASH_PROP_ID) ||
          (certPropId == CertPropertyId.ENTRUST_CAPI_PROP_ID))) {
      throw new CapiException("Given property id is not currently supported");
    }

    if (certPropId == CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID) {
      // Provider info is returned by filling in this object. The other properties come back as the
      // returned bytes.
      o = new CryptKeyProvInfo();
    }

    try {
      byte[] b = JniCapi.certGetCertificateContextProperty(this, certPropId, o);
      if (certPropId == CertPropertyId.CERT_ARCHIVED_PROP_ID) {
        // The int read from the start of b decides the result: 0 gives false, and any other value
        // gives true.
        if (0 == CapiConstants.bytesToInt(b,0)) {
          o=  new Boolean (false);
        }
        else {
          o = new Boolean (true);
        }
      }
      else if (certPropId == CertPropertyId.CERT_SHA1_HASH_PROP_ID) {
        o =  b;
      }
      else if (certPropId == CertPropertyId.ENTRUST_CAPI_PROP_ID) {
        // The raw bytes are returned as they are, although the setter takes a Boolean.
        return b;
      }

    } catch (CapiException ex) {
      // o may already hold the CryptKeyProvInfo. Resetting it means a missing property always
      // yields null.
      o = null;
      // CRYPT_E_NOT_FOUND means the certificate lacks the property and yields null. Every other
      // error is rethrown.
      if (ex.getSystemError() != Error.CRYPT_E_NOT_FOUND) {
        throw ex;
      }
    }
    return o;
  }

  /**
   * This method builds the certificate chain for this certificate.
   *
   * @param date
   * @param certStore
   * @param requestedNumberOfCerts
   * @return CertChainContext
   * @throws CapiException
   */
  public CertChainContext getCertificateChain(Date date,
                                              CertStore certStore,
                                              int requestedNumberOfCerts)
                                              throws CapiException {
    return JniCapi.certGetCertificateChain(this, date, certStore, requestedNumberOfCerts);
  }

  void fetchCertBytes() throws CapiException {
    setCertBytes(JniCapi.getCertificateBytes(this));
  }


  /**
   * For internal use only - set the certBytes member without making a native
   * call.
   */
  void setCertBytes(byte[] certBytes) {
    // Stores the reference as given. Nothing is copied.
    this.certBytes = certBytes;
  }

  public byte[] getCertBytes() {
    // Returns the internal array, not a copy. It is null until fetchCertBytes or setCertBytes has
    // run.
    return this.certBytes;
  }


  public void close() {
    if (0L != super.getHandle()) {
      try {
        JniCapi.certFreeCertificateContext(this);
        // The context is untracked and cleared only after the native free succeeds. If the free
        // fails, the handle stays set and registered, and the error is dropped.
        CapiHandle.removeOpenHandle(openHandles, this, false);
        super.clearHandle();
      } catch (CapiException capiError) {
      }
    }
  }

  CertContext(long cc) {
    super(cc);
    // Registers in the set shared by all CertContexts and used by setTracking.
    CapiHandle.addOpenHandle(openHandles,this);
  }

  /**
   * Creates a CertContext from the encoding of the given certificate.
   *
   * @param encoding int
   * @param cert X509Certificate
   * @return CertContext
   * @throws CapiException
   */
  public static CertContext createCertificateContext(
                                        int encoding,
                                        X509Certificate cert
                                        ) throws CapiException {

    byte[] data;
    try {
      data = cert.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new CapiException("Unable to encode certificate", e);
    }
    return JniCapi.certCreateCertificateContext(encoding, data);
  }

  protected final void clearHandle() {
    // Drops tracking and the handle without any native free call. A zero handle is skipped.
    if (0L != super.getHandle()) {
      CapiHandle.removeOpenHandle(openHandles, this, false);
      super.clearHandle();
    }
  }

  /**
   * Enable or disable tracking of open CertContexts. Each new CertContext is
   * registered in a set and is removed from it when its close() method is
   * called.
   *
   * @param enable turns tracking on or off
   */
  static void setTracking(boolean enable) {
    CapiHandle.setTracking(enable, openHandles, "CertContext");
  }

}
