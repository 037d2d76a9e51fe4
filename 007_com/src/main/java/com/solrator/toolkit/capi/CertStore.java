package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

import java.util.HashSet;
import java.util.Set;

public class CertStore extends CapiHandle {
  /**
   * Shared by all CertStores and used by setTracking.
   */
  private static Set openHandles = new HashSet();

  /**
   * This method finds a certificate in a cert store.
   *
   * @param certEncodingType
   * @param certFindType
   * @param certFind
   * @param certContext
   * @return the certificate found
   * @throws CapiException
   */
  public CertContext findCertificateInStore(
                                int certEncodingType,
                                CertFindType certFindType,
                                Object certFind,
                                CertContext certContext)
                                throws CapiException
  {

    // currently support the SHA1 hash and property find types
    if ((certFindType != CertFindType.CERT_FIND_SHA1_HASH) &&
        (certFindType != CertFindType.CERT_FIND_PROPERTY)) {
      // The comparison is by identity, so the alias CERT_FIND_HASH also passes.
      throw new CapiException("The given find type is not currently supported");
    }
    else if (!(certFind instanceof byte[])) {
      // A null certFind fails instanceof and is rejected here.
      throw new CapiException("The parameter for the given property must be a byte array");
    }
    return JniCapi.certFindCertificateInStore(this,
                           1,
                           certEncodingType,
                           certFindType,
                           certFind,
                           certContext);
  }

  /**
   * This method finds a certificate in a cert store by the SHA1 hash
   * of the given certificate.
   *
   * @param certContext
   * @return the certificate found
   * @throws CapiException
   */
  public CertContext findCertificateInStore(CertContext certContext)
                                throws CapiException
  {

    // Yields a byte[], or null when the certificate has no SHA1 hash property. The null passes the
    // cast below.
    Object o = certContext.getCertificateProperty(CertPropertyId.CERT_SHA1_HASH_PROP_ID);


    // Passes encoding 0 and no previous context, so the search runs by hash alone.
    return JniCapi.certFindCertificateInStore(this,
                           1,
                           0,
                           CertFindType.CERT_FIND_SHA1_HASH,
                           ((byte[])o),
                           null);
  }

  /**
   * This method adds a certificate to a cert store.
   *
   * @param certContext
   * @param certStoreAddDisposition
   * @throws CapiException
   */
  public void addCertificateContextToStore(
                                CertContext certContext,
                                CertStoreAddDisposition certStoreAddDisposition
                                            )
                                throws CapiException {

    JniCapi.certAddCertificateContextToStore(this,
                    certContext,
                    certStoreAddDisposition);

  }

  /**
   * This method retrieves a CertContext from a CertStore of all the
   * certificate that it contains.
   *
   * @param certContext CertContext
   * @return CertContext
   * @throws CapiException
   */
  public CertContext enumCertificatesInStore(CertContext certContext)
                                             throws CapiException
  {
    return JniCapi.certEnumCertificatesInStore(this, certContext);
  }


  private void closeHandle(int dwFlags) {
    if (0L != super.getHandle()) {
      try {
        // The store is untracked only after the native close succeeds. A CapiException leaves it
        // registered and is not passed on.
        JniCapi.certCloseStore(this, dwFlags);
        CapiHandle.removeOpenHandle(openHandles, this, true);
      } catch (CapiException capiError) {
      }
    }
  }

  public void close() {
    // Closes with flags 0.
    closeHandle(0);
  }

  CertStore(long certStoreHandle) {
    super(certStoreHandle);
    // Registers in the set shared by all CertStores.
    CapiHandle.addOpenHandle(openHandles,this);
  }

  /**
   * This method opens a system cert store
   *
   * @param cryptProvider
   * @param systemStoreName
   * @return the opened CertStore
   * @throws CapiException
   */
  public static CertStore openSystemStore(CryptProvider cryptProvider,
                                                  String systemStoreName
                                                  ) throws CapiException {

    return JniCapi.certOpenSystemStore(cryptProvider, systemStoreName);
  }

  /**
   * This method opens a cert store.
   *
   * @param certStoreProvType
   * @param certCurrentEncodingType
   * @param cryptProvider
   * @param flags
   * @param systemStoreName
   * @return the opened CertStore
   * @throws CapiException
   */
  public static CertStore openStore(CertStoreProvType certStoreProvType,
                                     int certCurrentEncodingType,
                                     CryptProvider cryptProvider,
                                     int flags,
                                     String systemStoreName
                                     ) throws CapiException {

    return JniCapi.certOpenStore(certStoreProvType,
                                       certCurrentEncodingType,
                                       cryptProvider,
                                       flags,
                                       systemStoreName);
  }

  /**
   * Enable or disable tracking of open CertStores. Each new CertStore is
   * registered in a set and is removed from it when its close() method is
   * called.
   *
   * @param enable turns tracking on or off
   */
  static void setTracking(boolean enable) {
    CapiHandle.setTracking(enable, openHandles, "CertStore");
  }

}
