package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreProvType;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.provider.Initializer;

import iaik.x509.X509Certificate;

import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <code>CapiIdentities</code> represents a collection
 * of certificates and their corresponding private keys in
 * CAPI store of the system.
 *
 **/
public class CapiIdentities extends AbstractCollection {

  /**
   * Reads every certificate in the "MY" system store that has key provider info and groups them by
   * key container; certificates that fail to load are skipped rather than failing the call.
   */
  public static CapiIdentities findIdentities()
    throws CapiException {

    // Initialize the Entrust Toolkit for Java
    // (if it hasn't already been done)


    Initializer.getInstance().setProviders(1);


    return buildIdentities(loadCertificateInfos());

  }

  /**
   * Certificates whose container names match by matches() end up in one identity, in input order;
   * the first certificate of each group creates it. The lookup is a linear scan for each
   * certificate.
   */
  private static CapiIdentities buildIdentities(List certificateInfoList) {

    // Build the identities by iterating through the cert/key info objects
    // and finding ones with the same key name (or adding them if no
    // such container name exists)

    CapiIdentities identities = new CapiIdentities();

    Iterator iterator = certificateInfoList.iterator();
    while(iterator.hasNext()) {
      CapiCertificateAndKeyInfo certificateInfo =
        (CapiCertificateAndKeyInfo) iterator.next();

      CapiIdentity matchingIdentity =
        identities.findMatchingIdentity(certificateInfo.getContainerName());
      if (matchingIdentity == null) {
        identities.addIdentity(new CapiIdentity(certificateInfo));
      } else {
        matchingIdentity.addCertificateInfo(certificateInfo);
      }

    }

    return identities;

  }

  private static List loadCertificateInfos()
    throws CapiException {

    CertStore certStore = null;
    CertContext certContext = null;

    List certificateInfos = new LinkedList();

    try {

      // Open "MY" System Certificate Store
      certStore = CertStore.openStore(
        CertStoreProvType.CERT_STORE_PROV_SYSTEM,
        0, null,
        66048, "MY");

      if (certStore == null)
        throw new CapiException("Could not open \"MY\" certificate store");

      // Load list of certificate contexts
      while(null != (certContext = certStore.enumCertificatesInStore(certContext))) {

        // If there is no KeyProvInfo property, then we can't find a corresponding key
        try {

          // A CapiException anywhere below drops only this certificate, and the loop goes on with
          // the next one.
          CryptKeyProvInfo certificateKeyProvInfo =
            (CryptKeyProvInfo) certContext.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);

          if (certificateKeyProvInfo != null) {

            CertChainContext certChainContext = certContext.getCertificateChain(
              null,
              null,
              0);

            // Convert certs
            Iterator iterator = certChainContext.getCertChain()
              .iterator();

            // The chain keeps the order returned by getCertChain; one unparsable member drops the
            // whole certificate.
            List chainToRoot = new LinkedList();
            try {
            while(iterator.hasNext()) {
              CertContext memberCertContext = (CertContext) iterator.next();
              try {
                chainToRoot.add(new X509Certificate(memberCertContext.getCertBytes()));
              } catch (java.security.cert.CertificateException e) {
                throw new CapiException();
              }
            }
            } finally {
              certChainContext.close();
            }

            Boolean isArchived = Boolean.TRUE.equals(certContext.getCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID));
            
            CapiCertificateAndKeyInfo certificateAndKeyInfo = new CapiCertificateAndKeyInfo();
            
            certificateAndKeyInfo.setArchived(isArchived);            

            // Load certificates
            try {
              // Other key types are turned into a CapiException here, so the per-certificate catch
              // skips them.
              X509Certificate certificate = new X509Certificate(certContext.getCertBytes());

              // Unsupported certificate types are ignored
              if (certificate.getPublicKey() instanceof RSAPublicKey ||
                  certificate.getPublicKey() instanceof DSAPublicKey)
                certificateAndKeyInfo.setCertificate(certificate);
              else
                throw new CapiException();

            } catch (java.security.cert.CertificateException e) {
              throw new CapiException();
            }

            certificateAndKeyInfo.setKeyProvInfo(certificateKeyProvInfo);
            certificateAndKeyInfo.setChainToRoot(chainToRoot);

            certificateInfos.add(certificateAndKeyInfo);

          }

        } catch (CapiException e) {
          // Ignore the certificate
        };

      }

    } finally {

      // After a full enumeration certContext is null again, so this close only runs when an
      // exception ends the loop early.
      if (certContext != null) {
        certContext.close();
      }

      if (certStore != null) {
        certStore.close();
      }

    }

    return certificateInfos;

  }

  /**
   * Find the identity whose container name matches the given one.
   *
   * @param containerName the container name to match
   * @return the matching identity, or <code>null</code> if there is none
   **/
  public CapiIdentity findMatchingIdentity(CapiContainerName containerName) {

    // Compares with matches(), not equals(); the first identity that matches wins.
    Iterator iterator = identities.iterator();

    while(iterator.hasNext()) {
      CapiIdentity identity = (CapiIdentity) iterator.next();
      if (identity.getContainerName().matches(containerName))
        return identity;
    }

    return null;

  }

  /**
   * Get the current number of identities in this CAPI credential store.
   *
   * @return the number of stored CAPI identities
   */
  public int size() {
    return identities.size();
  }

  /**
   * Return an <code>Iterator</code> over the <code>CapiIdentity</code>
   * objects in this <code>CapiIdentities</code> object.
   */
  public Iterator iterator() {
    // Wrapped so that remove() throws; callers cannot shrink the collection through the iterator.
    return new CapiIdentityIterator(identities);
  }

  /**
   * The public add() inherited from AbstractCollection throws UnsupportedOperationException, so
   * this is the way identities get added.
   */
  void addIdentity(CapiIdentity identity) {
    identities.add(identity);
  }

  // Only we can construct
  private CapiIdentities() {
  }

  /**
   * buildIdentities fills it in the order certificates were enumerated from the store.
   */
  private List identities = new LinkedList();

  private static class CapiIdentityIterator implements Iterator {

    /**
     * Create a new <code>CapiIdentityIterator</code>.
     **/
    CapiIdentityIterator(Collection identities) {
      delegate = identities.iterator();
    }
    /**
     * Not supported.
     */
    public void remove() {
      throw new UnsupportedOperationException(
        "remove not supported for CapiIdentities");
    }

    public Object next() {
      return delegate.next();
    }

    public boolean hasNext() {
      return delegate.hasNext();
    }

    private Iterator delegate;

  };

}
