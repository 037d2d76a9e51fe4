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

/**
 * The <b>CapiIdentities</b> class represents a collection of CAPI identities
 *
 */
public class CapiIdentities
    extends java.util.AbstractCollection {
  // Private Data
  private java.util.List identities = new java.util.LinkedList();

  // Private Constructor
  private CapiIdentities() {
  };

  // Package Private Methods
  void addIdentity(CapiIdentity id) {
    identities.add(id);
  }

  // java.util.Collection interface methods
  public java.util.Iterator iterator() {
    return new CapiIdentityIterator(identities);
  }

  public int size() {
    return identities.size();
  }

  // Public
  /**
   * Returns the CapiIdentity object that matches the given container
   * name in this collection of identities. If no match is found,
   * <b>null</b> is returned.
   *
   * @param cn The key container name
   *
   * @return The CapiIdentity object corresponding the given container
   *         name or <b>null</b> if no match is found.
   */
  public CapiIdentity findMatchingIdentity(CapiContainerName cn) {
    // This is a linear search. The first identity whose container name matches is returned.
    for (java.util.Iterator i = identities.iterator(); i.hasNext();) {
      CapiIdentity id = (CapiIdentity) i.next();
      if (id.getContainerName().matches(cn)) {
        return id;
      }
    }

    return null;
  }

  /**
   * Collects all certificates from CAPI and organizes them into a
   * collection of identities
   *
   * @return A CapiIdentities object that contains all of the currently
   *         installed CAPI identities
   *
   * @exception CapiException when an error occurs
   *
   */
  public static CapiIdentities findIdentities()
      throws CapiException {
    // Make sure the security providers are installed
    Initializer.getInstance().setProviders();

    // Certificate details are collected first and then grouped by container name.
    return buildIdentities(collectCertificateInfos());
  }

  // Private
  private static java.util.List collectCertificateInfos()
      throws CapiException {
    // Each entry is one usable certificate together with its chain and key provider info.
    java.util.List infos = new java.util.LinkedList();
    CertStore store = null;
    CertContext context = null;
    try {
      // 66048 holds the store open flags
      store = CertStore.openStore(CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0,
        null, 66048,
        "MY");

      // A store that could not be opened is reported instead of returning an empty collection.
      if (store == null) {
        throw new CapiException("Could not open \"MY\" certificate store");
      }

      // Each call is given the previous context. When the loop ends normally, context is null, so
      // the finally block closes nothing.
      while (null != (context = store.enumCertificatesInStore(context))) {
        try {
          // A certificate without a CryptKeyProvInfo property
          // cannot be used, so it is skipped
          CryptKeyProvInfo kpi = (CryptKeyProvInfo)
              context.getCertificateProperty(
                CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
          if (kpi == null) {
            continue;
          }

          // Get the certificate chain using the default
          // parameters
          CertChainContext chain = context.getCertificateChain(
            null, null,
            // Flags
            0);

          // Collect all chain certificates
          java.util.Iterator i = chain.getCertChain().iterator();
          java.util.List chainCerts = new java.util.LinkedList();
          while (i.hasNext()) {
            CertContext cert = (CertContext) i.next();

            // Create X509Certificate
            try {
              X509Certificate x509Cert = new X509Certificate(
                cert.getCertBytes());

              chainCerts.add(x509Cert);
            } catch (java.security.cert.CertificateException e) {
              // Any chain certificate that cannot be parsed skips the whole certificate, through
              // the catch below.
              chain.close();
              throw new CapiException();
            }
          }

          // Close the chain
          chain.close();

          // Check whether the certificate is archived
          Boolean isArchiveCert = (Boolean) context.getCertificateProperty(
            CertPropertyId.CERT_ARCHIVED_PROP_ID);
          CapiCertificateAndKeyInfo certAndKeyInfo =
              new CapiCertificateAndKeyInfo();
          certAndKeyInfo.setArchived(isArchiveCert != null && isArchiveCert.booleanValue());

          // Create X509Certificate
          try {
            // Only RSA and DSA public keys pass the check below. Other key types are skipped
            // through the same catch.
            X509Certificate x509Cert = new X509Certificate(
              context.getCertBytes());

            // Check that the current certificate has a
            // supported key type
            if (!(x509Cert.getPublicKey()
                instanceof java.security.interfaces.RSAPublicKey)
                && !(x509Cert.getPublicKey()
                    instanceof java.security.interfaces.DSAPublicKey)) {
              // Skip the current certificate
              throw new CapiException();
            }

            certAndKeyInfo.setCertificate(x509Cert);
          } catch (java.security.cert.CertificateException e) {
            throw new CapiException();
          }

          // Set artifacts retrieved from the underlying
          // store
          certAndKeyInfo.setKeyProvInfo(kpi);
          // Add the entry only after every step succeeded, so a skipped certificate leaves nothing
          // behind.
          certAndKeyInfo.setCertificateChain(chainCerts);

          // Add it to the List
          infos.add(certAndKeyInfo);
        } catch (CapiException e) {
          // Skip certificates that cannot be processed
        }
      }
    } finally {
      // Close remaining CertContext, if present
      if (context != null) {
        // A context remains open here only if an exception escaped in the middle of enumeration.
        context.close();
      }
      // Close the store
      if (store != null) {
        store.close();
      }
    }

    return infos;
  }

  /**
   * Certificates that share a container name are merged into one CapiIdentity, kept in the order
   * first seen.
   */
  private static CapiIdentities buildIdentities(java.util.List certs) {
    CapiIdentities ids = new CapiIdentities();

    for (java.util.Iterator i = certs.iterator(); i.hasNext();) {
      CapiCertificateAndKeyInfo certAndKey = (CapiCertificateAndKeyInfo) i
          .next();

      // Process each certificate in the list
      CapiIdentity matchingIdentity = ids.findMatchingIdentity(certAndKey
          .getContainerName());

      // If no match is found then a new CapiIdentity is added
      // to the collection
      if (matchingIdentity == null) {
        // The first certificate for a container name creates the identity.
        matchingIdentity = new CapiIdentity(certAndKey);

        ids.addIdentity(matchingIdentity);
      } else {
        // Later certificates with the same container name join the existing identity.
        matchingIdentity.addCertificateAndKeyInfo(certAndKey);
      }
    }

    return ids;
  }
}
