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
 * Represents the contents of a Microsoft CAPI store - e.g. the 'MY'
 * system store.
 */
public class CapiIdentities extends AbstractCollection 
{
	
	/* The identities in this collection */
	private List identities = new LinkedList();
	
	/**
	 * Private so that instances are only built by findIdentities, through fromCertificateInfos.
	 */
	private CapiIdentities()
	{}
	
	/**
	 * Appends without looking for an identity with the same container, so grouping by container is
	 * left to the caller (fromCertificateInfos).
	 */
	void addIdentity(CapiIdentity identity)
	{	identities.add(identity);
	}
	
	/**
	 * Returns an iterator over the identities contained in this collection.
	 * 
	 * @return An iterator over the identities contained in this collection; the
	 * elements of this iterator are of type {@code CapiIdentity}.
	 * 
	 * @see CapiIdentity
	 */
	public Iterator iterator() 
	{	return new IdentityIterator(identities);
	}

	/**
	 * Returns the number of identities in this collection.
	 * 
	 * @return the number of identities in this collection.
	 */
	public int size() 
	{	return identities.size();
	}

	/**
	 * Finds the identity whose certificate/private key pair are stored in the key
	 * container represented by the given container descriptor.
	 * 
	 * @param containerName a descriptor for a CAPI key container.
	 * 
	 * @return the identity whose certificate/private key pair are stored in the
	 * key container represented by {@code containerName}, or {@code null} if
	 * there is no such identity in this collection.
	 */
	public CapiIdentity findMatchingIdentity( CapiContainerName containerName ) 
	{	for( Iterator identityIter = identities.iterator() ; identityIter.hasNext() ; ) 
		{	CapiIdentity identity = (CapiIdentity)identityIter.next();
			// Linear scan in insertion order; the first identity whose container matches is
			// returned.
			if ( identity.getContainerName().matches(containerName) )
			{	return identity;
			}
		}
		// Also reached when the collection is empty.
		return null;
	}
	
	/**
	 * Gets all identities from the user's Microsoft CAPI certificate/key stores.
	 * 
	 * @return an object representing the identities in the user's Microsoft CAPI
	 * certificate/key stores.
	 * 
	 * @throws CapiException if errors were encountered when communicating with the
	 * CAPI certificate/key stores.
	 */
	public static CapiIdentities findIdentities() throws CapiException
	{
		// First, guarantees that the necessary providers are installed 
		Initializer.getInstance().setProviders(1);
		// Then, aggregate the key/certificate information from the CAPI stores; an
		// information object for a certificate is not collected if there is no associated
		// key provider information.
		List certAndKeyInfos = collectCertificateInfos();
		return fromCertificateInfos(certAndKeyInfos);
	}
	
	/**
	 * Returns one info for each certificate in "MY" that has key provider info, a chain whose
	 * certificates all parse, an archived flag and an RSA or DSA public key. A certificate that
	 * fails any of these with CapiException is skipped silently, but failing to open the store is
	 * thrown to the caller.
	 */
	private static List collectCertificateInfos() throws CapiException
	{
		List certificateInfos = new LinkedList();
		
		CertStore certificateStore = null;
		CertContext certContext = null;
		try
		{	certificateStore = CertStore.openStore( CertStoreProvType.CERT_STORE_PROV_SYSTEM, 0, null, 
					                                66048, 
					                                "MY" );
			if ( certificateStore == null )
			{	throw new CapiException( "Could not open \"MY\" certificate store" );
			}
			// The previous context is passed back to get the next one. The loop ends when null
			// comes back, so the finally block closes a context only when an exception leaves the
			// loop early.
			while ( null != (certContext =certificateStore.enumCertificatesInStore(certContext))) 
			{	try
				{	CryptKeyProvInfo keyInfo = (CryptKeyProvInfo)certContext.getCertificateProperty( CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID );
					// Certificates without key provider information are skipped without error.
					if ( keyInfo != null )
					{	CertChainContext certChainContext = certContext.getCertificateChain( null/*visibleEngine*/, null/*chainPara*/, 0/*additionalStore*/ );
						List certificateList = new LinkedList();
						try
						{	for( Iterator i=certChainContext.getCertChain().iterator() ; i.hasNext() ; )
						{	CertContext certInChain = (CertContext)i.next();
							try
							{	certificateList.add( new X509Certificate(certInChain.getCertBytes()) );
							}
							catch( CertificateException e )
							{	throw new CapiException();
							}
						}
						}
						finally
						{	// Chain certificates have been copied into X509Certificate objects, or
							// copying failed, so the chain context is no longer needed.
							certChainContext.close();
						}
						CapiCertificateAndKeyInfo certAndKeyInfo = new CapiCertificateAndKeyInfo();
			            Boolean archived = (Boolean)certContext.getCertificateProperty( CertPropertyId.CERT_ARCHIVED_PROP_ID );
						certAndKeyInfo.setArchived( archived != null && archived.booleanValue() );
			            try
			            {	X509Certificate cert = new X509Certificate(certContext.getCertBytes());
			            	// Only certificates with RSA or DSA keys are supported
				            if ( (cert.getPublicKey() instanceof RSAPublicKey) ||
				            	 (cert.getPublicKey() instanceof DSAPublicKey) )
				            {	certAndKeyInfo.setCertificate( cert );
				            }
				            else
				            {	throw new CapiException();
				            }
			            }
			            catch( CertificateException e )
			            {	throw new CapiException();
			            }
						certAndKeyInfo.setKeyProvInfo( keyInfo );
						certAndKeyInfo.setCertificateChain( certificateList);
				        // Reached only after every step above succeeded, so a partly filled info
				        // is never added.
				        certificateInfos.add( certAndKeyInfo );
					}
				}
				catch( CapiException e )
				{	// Certificate that cannot be used; just ignore it
				}
			}
		}
		finally
		{	if ( certContext != null )
			{	certContext.close();
			}
			if ( certificateStore != null )
			{	certificateStore.close();
			}
		}
		return certificateInfos;
	}

	/**
	 * Groups infos by container name, keeping the order in which they were collected. The first
	 * info for a container creates the identity, and later matching infos are added to it.
	 */
	private static CapiIdentities fromCertificateInfos( List certificateInfos )
	{
		CapiIdentities identities = new CapiIdentities();
		
		for( Iterator i=certificateInfos.iterator(); i.hasNext(); ) 
		{	CapiCertificateAndKeyInfo info = (CapiCertificateAndKeyInfo)i.next();
			// For example, infos A, B, C where A and C name the same container give two
			// identities: the first holds A and C, the second holds B.
			CapiIdentity identity = identities.findMatchingIdentity( info.getContainerName() );
            if ( identity != null )
            {   identity.addCertificateAndKeyInfo( info );
            }
            else
            {	identity = new CapiIdentity( info );
            	identities.addIdentity( identity );
            }
		}
		
		return identities;
	}
}
