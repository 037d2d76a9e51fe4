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

import java.security.cert.CertificateException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A container collection for user credentials. The credentials in the "MY" certificate store
 * are enumerated by calling the static <code>CapiIdentities.findIdentities()</code> method.
 * <p>
 * This collection always returns elements of type <CODE> CapiIdentity </CODE>. 
 * </p>
 */ 
public class CapiIdentities extends AbstractCollection {
	/**
	 * Identities stay in the order they were first found, and each holds at least one certificate.
	 */
	private List identityList = new LinkedList();
		
	private CapiIdentities() {
	}

	void addIdentity(CapiIdentity info) {
		identityList.add(info);
	}

	/*
	 * Returns an Iterator over the elements in this collection.
     * @return an Iterator over the elements in this collection
	 */
	public Iterator iterator() {
		return new CapiIdentityIterator(identityList); 
	}

	/*
	 * Returns the number of elements in this collection.  
	 * @return  the number of elements in this collection. 
	 */ 
	public int size() {
		return identityList.size();
	}
	
	/**
	 * Search this collection of identities for a matching container name. 
	 */
	public CapiIdentity findMatchingIdentity(CapiContainerName containerName) {
		// The first identity whose name matches wins, or null if none does. Matching uses each
		// name's own matches rule, not equals.
		Iterator it = identityList.iterator();
		
		while (it.hasNext()) {
			CapiIdentity nextElement = (CapiIdentity) it.next();
			if (nextElement.getContainerName().belongsToSameIdentity(containerName)) {
				return nextElement;
			}
		}
		return null;
	}

	/**
	 * Enumerates the credentials from the MY certificate store, grouping them by container name. 
	 */
	public static CapiIdentities findIdentities() throws CapiException {
        // Providers are set up before the store is read and certificates are parsed.
        Initializer.getInstance().setProviders();
		return groupIdentities(findCertificates());
	}

	/**
	 * Enumerates the certificates in the MY store. The order is not specified. 
	 */
	private static List findCertificates() throws CapiException {
		List resultCertsAndKeys = new LinkedList();
		CertStore myStore = null;
		CertContext certContext = null;
	    
		try {
			// A null return is turned into an exception, so a store that failed to open is never
			// reported as an empty result.
			myStore = CertStore.openStore(CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0, null, 
				66048, "MY");
			if (myStore == null) {
				throw new CapiException("Could not open \"MY\" certificate store");
			}
	    
			// Each call takes the previous context and returns the next, and null ends the loop.
			// After a full run certContext is null, so the finally block closes it only when the
			// loop is left early.
			while (null != (certContext = myStore.enumCertificatesInStore(certContext))) {
				try	{
					// Certificates without key provider information are skipped without error.
					CryptKeyProvInfo cpki = (CryptKeyProvInfo) certContext.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
					if (cpki != null) {
						CertChainContext certChain = certContext.getCertificateChain(null, null, 0);
						List chainToRoot = new LinkedList();
						try {
						Iterator it = certChain.getCertChain().iterator();
						while (it.hasNext()) {
							CertContext chainCertContext  = (CertContext) it.next();
							X509Certificate aCert = null;
							try {
							    // A chain entry that fails to parse becomes a CapiException, which
							    // drops only this certificate and lets the enumeration go on.
							    aCert = new X509Certificate(chainCertContext.getCertBytes());
							} catch (CertificateException e) {
								throw new CapiException();
							}
							chainToRoot.add(aCert);
						}
						} finally {
							certChain.close();
						}
						Boolean isArchived = (Boolean) certContext.getCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID);
						CapiCertificateAndKeyInfo certAndKeyInfo = new CapiCertificateAndKeyInfo();
						certAndKeyInfo.setArchived(isArchived != null && isArchived.booleanValue());
						X509Certificate x509Cert = null;
						try {
						    x509Cert = new X509Certificate(certContext.getCertBytes());
                            // Only RSA and DSA public keys are accepted; any other key type drops
                            // the certificate through the same CapiException handler.
                            if (x509Cert.getPublicKey() instanceof RSAPublicKey || x509Cert.getPublicKey() instanceof DSAPublicKey) {
                                certAndKeyInfo.setCertificate(x509Cert);
                            } else {
                                throw new CapiException();
                            }
						} 
						catch (CertificateException e) {
							throw new CapiException();
						}
						// This also derives the container name that groupIdentities uses for
						// grouping.
						certAndKeyInfo.setKeyProvInfo(cpki);
						certAndKeyInfo.setChainToRoot(chainToRoot);
						resultCertsAndKeys.add(certAndKeyInfo);
					}
				}
				catch (CapiException e){
					/* throw away this cert/key - it's not useful for us */
					/* no error reported */
				}
			}
		}
		finally	{
			if (certContext != null) {
				certContext.close();
			}
			if (myStore != null) {
				myStore.close();
			}	    
		}
		return resultCertsAndKeys;
	}

	/**
	 * Groups CertsAndKeyInfo objects together by container name, so that Credential objects can be 
	 * constructed with them later.
	 */
	private static CapiIdentities groupIdentities(List certsAndKeys) {
		// Grouping follows the order from findCertificates, which is unspecified. Each certificate
		// joins the first identity whose name matches; if none does, it starts a new identity.
		CapiIdentities groupedIdentities = new CapiIdentities();
		Iterator it = certsAndKeys.iterator();

		/* Build credentials by grouping certificates/keys by container name */
		while (it.hasNext()) {
			CapiCertificateAndKeyInfo aCertAndKey = (CapiCertificateAndKeyInfo) it.next();
			CapiContainerName containerName = aCertAndKey.getContainerName();
			CapiIdentity identity = groupedIdentities.findMatchingIdentity(containerName);

			/* no existing container matching this name */
			if (identity == null) {
				groupedIdentities.addIdentity(new CapiIdentity(aCertAndKey));
			} /* existing container matches, add cert and key */
			else {
				// addInfo ignores an entry whose raw container name the identity already holds.
				identity.addCertificateAndKeyInfo(aCertAndKey);				
			}
		}
		
		return groupedIdentities;
	}
}
