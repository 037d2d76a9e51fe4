package com.solrator.toolkit.credentials;

import com.solrator.toolkit.JniInitializer;
import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.capi.CapiKeyFormatter;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.capi.CertStoreAddDisposition;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.KeySpec;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserKeyManagementException;
import com.solrator.toolkit.util.ByteArray;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The <code>CapiCredentialWriter</code> writes to a credential source; in particular, to work with the Microsoft CryptoAPI.
 */
class CapiCredentialWriter extends CredentialWriter {
	
	private CredentialReader reader;
	
	// Set at construction; not read by this writer.
	private boolean enabled;
	
	// Does the User have both the signing and encrypting keys.
	private boolean hasBothKeys;
	
	// The common certificate processing variables.
	private CryptProvider provider;
	private CertStore certStore;
	private CertContext certContext;
	private CertContext existingContext;
	
	// The provider name and and type if supplied by the caller.
	private String providerName;
	private ProviderType providerType = ProviderType.PROV_RSA_FULL;
	
	// The container name if supplied by the caller.
	private String containerName;

	/** Create a <code>CapiCredentialWriter</code>. */
	CapiCredentialWriter(boolean enabled) {
		this (enabled, null, null, null);
	}

	/**
	 * Create a <code>CapiCredentialWriter</code> with the provided 
	 * container name and cryptographic provider name and type specified.
	 */
	CapiCredentialWriter(boolean enabled, String containerName, String providerName, ProviderType providerType) {
		this.enabled = enabled;
		this.containerName = containerName;
		if (providerName != null) this.providerName = providerName;
		// A null type falls back to PROV_RSA_FULL. A null provider name leaves the field null.
		if (providerType == null) 
			this.providerType = ProviderType.PROV_RSA_FULL;
		else 			
			this.providerType = providerType;
	}

	/** CAPI writers do not support changing the passwords. */
	@Override
	void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) 
	throws UserFatalException {
		throw new UserFatalException("Change password is not supported with a CAPI credential writer.");
	}
	
	/** Can the writer write. */
	@Override
	boolean isWritable() { return JniInitializer.isCapiInitialized(); }
	
	/** Set the reader whose credentials will be written in CSP format. */
	@Override
	void setReader(CredentialReader reader) throws UserFatalException {
		// Checks are made against the base reader, and the base reader is the one kept.
		CredentialReader unwrapped = reader.getBaseReader();
		if (!isWritable()) {
			throw new UserFatalException("Cannot write to CAPI as JNI library has not been loaded.");
		}
		int credentialType = unwrapped.getType();
		if (! ((credentialType == 2) || 
				(credentialType == 3) ||
				(credentialType == 1) ||
				(credentialType == 0) ||
				(credentialType == 7) ||
				(credentialType == 12)) ) { 
			throw new UserFatalException("CAPI credential writers cannot be used with the given credential reader type");
		}
		this.reader = unwrapped;
	}
	
	@Override
	int getFormatId() { return 7; }
	
	/** writes the identity. */
	@Override
	void writeIdentity(IdentityEntry identity) throws UserFatalException {
		try {
			DigitalIdentity user = reader.getDigitalIdentity();
			try {
				// Must be set before any key is imported, because buildContainerName picks its
				// container-name layout from this flag.
				hasBothKeys = ((user.getKeyInformation().getSigningKeyInfo() != null) && (user.getKeyInformation().getEncryptionKeyInfo() != null));
			} catch (UserKeyManagementException ukme) {
				throw new UserFatalException("Could not extract required information from digital identity", ukme);
			}

			// Load the CA certificate chain into the CA and ROOT CA store as required.
			X509Certificate cert = user.getCaCertificate();
			if (cert != null) {
				addCertificate(cert);
			}
			List caCerts = user.getCaCertificates();
			if (caCerts != null) {
				for (Iterator i = caCerts.iterator(); i.hasNext();) {
					addCertificate((X509Certificate) i.next());
				}
			}

			// Remove the keys and certificates of the identity that are already in CAPI.
			removeIdentity(user.getCapiIdentity()); 

			// Verify if UniqueID is present in key information.  If not then create it.
			String uniqueId = user.getKeyInformation().getValue("UniqueID");		
			// One UniqueID is computed here and shared by every entry, so all containers built for
			// this identity end in the same suffix.
			if (uniqueId == null) {
				X509Certificate certToCompute = user.getSigningEntry().getCertificate();
				if (certToCompute == null) certToCompute = user.getDecryptionEntry().getCertificate();
				if (certToCompute == null) {
					// This should not occur, but we will do something.
					char[] zeroUniqueId = new char[32];
					Arrays.fill(zeroUniqueId, '1'); // Not: Let's hope this is not a valid unique id!
					uniqueId = new String(zeroUniqueId);
				} else {			
					Name subjectName = (Name) certToCompute.getSubjectDN();
					AlgorithmID algo = null;
					ByteArray ba = null;
					try {
						// The UniqueID is the MD5 digest of the ASCII bytes of the subject's
						// comparable string, written as hex. It is derived from the signing
						// certificate, or from the decryption certificate when there is no signing
						// certificate.
						algo = AlgorithmID.MessageDigestAlgs.md5;
						MessageDigest hash = algo.getMessageDigestInstance();
						byte[] computedUniqueId = hash.digest(Util.toASCIIBytes(subjectName.getComparableString()));						
						ba = new ByteArray(computedUniqueId);
						uniqueId = ba.toHexString();
					} catch (NoSuchAlgorithmException nsae) {
	    				throw new SecurityException("An MS-CAPI credential writer a JCA/JCE cryptographic service provider (CSP) " +
	    						"be installed that supports the '" + algo.getJCAAlgName() + "' message digest algorithm: " + nsae.toString());
	    			}			
				}
			}

			// Load each of the keys associated with the identity.
			List keys = user.getAllEntries();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				IdentityEntry entry = (IdentityEntry) i.next();
				// Archived entries are taken out of CAPI. Current entries are imported only when
				// they have both a certificate and a private key; any other entry is skipped.
				if (entry.getKeyInfo().isArchived()) {
					removeExistingKey(entry);
				} else {
					if ((entry.getCertificate() != null) && (entry.getPrivateKey() != null)) {
						addKeyAndCertificate(entry, uniqueId);
					}
				}
			}
		} catch (KeyException ke) {
			throw new UserFatalException("CAPI Export failed due to a bad key", ke);
		} catch (CapiException ce) {
			throw new UserFatalException("CAPI Export failed due to a problem in CAPI", ce);
		} finally {
			// The helpers keep their handles in shared fields, so this finally releases whatever a
			// helper left open when it threw.
			releaseHandles();
		}
	}
	
	/**
	 * A self-signed certificate goes to the ROOT store, and any other CA certificate goes to the
	 * CA store. A certificate that is already present is not added again.
	 */
	private void addCertificate(X509Certificate cert) throws CapiException, InvalidKeyException {
		String storeName;
		if (cert.isSelfSigned()) storeName = "ROOT";
		else storeName = "CA";
		if (cert.getPublicKey() instanceof DSAPublicKey) {
			// DSA keys always use PROV_DSS. RSA keys use the caller's provider type, which
			// defaults to PROV_RSA_FULL.
			provider = CryptProvider.getInstance(containerName, providerName, ProviderType.PROV_DSS, -268435456);
		} else if (cert.getPublicKey() instanceof RSAPublicKey) {
			provider = CryptProvider.getInstance(containerName, providerName, providerType, -268435456);
		} else {
			// InvalidKeyException is a KeyException, so writeIdentity reports this case as a bad
			// key.
			throw new InvalidKeyException("Only RSA and DSA CA keys can be exported to CAPI at this time"); 		
		}
		certStore = CertStore.openSystemStore(provider, storeName);
		certContext = CertContext.createCertificateContext(1, cert);
		existingContext = certStore.findCertificateInStore(certContext);
		if (existingContext != null) {
			// Already loaded
			releaseHandles();
			return;
		}
		certStore.addCertificateContextToStore(
						certContext, 
						CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
		releaseHandles();
	}
	
	private void addKeyAndCertificate(IdentityEntry key, String uniqueId) throws CapiException, KeyException {
		X509Certificate cert = key.getCertificate();
		if (cert.getPublicKey() instanceof DSAPublicKey) {
			provider = CryptProvider.getInstance(containerName, providerName, ProviderType.PROV_DSS, -268435456);
		} else if (cert.getPublicKey() instanceof RSAPublicKey) {
			provider = CryptProvider.getInstance(containerName, providerName, providerType, -268435456);
		} else {
			throw new InvalidKeyException("Only RSA and DSA keys can be exported to CAPI at this time"); 		
		}
		certStore = CertStore.openSystemStore(provider, "MY");
		certContext = CertContext.createCertificateContext(1, cert);
		existingContext = certStore.findCertificateInStore(certContext);
		// A certificate already in MY is left alone only when it carries key provider info.
		// Without it, the key is imported again.
		if (existingContext != null) {
			// Already loaded, verify that it contains key properties.
			if (!hasKeyProvInfo(existingContext)) {
				existingContext.close();
				existingContext = null;
			} else {
				releaseHandles();
				return;
			}
		}
		importPrivateKey(certContext, key, uniqueId);
		certStore.addCertificateContextToStore(
						certContext, 
						CertStoreAddDisposition.CERT_STORE_ADD_USE_EXISTING);
		releaseHandles();		
	}
	
	private void importPrivateKey(CertContext context, IdentityEntry key, String uniqueId) 
	throws CapiException, KeyException {
		setFriendlyName(context, key);
		// A container already recorded on the context is reused. Otherwise a new name is built,
		// and the provider opened by addKeyAndCertificate supplies the provider name and type.
		CryptKeyProvInfo keyProvInfo = (CryptKeyProvInfo) context.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
		String containerName;
		String providerName;
		ProviderType providerType;	
		if (keyProvInfo == null) {
			containerName = buildContainerName(key, uniqueId);
			providerName = provider.getProviderInfo().getProviderName();
			providerType = provider.getProviderInfo().getProviderType();
		} else {
			containerName = keyProvInfo.getContainerName();
			providerName = keyProvInfo.getProviderName();
			providerType = keyProvInfo.getProviderType();
		}
		// Stays AT_SIGNATURE for DSA keys and for RSA keys known to be signing-only. RSA exchange
		// keys switch it to AT_KEYEXCHANGE.
		KeySpec keySpec = KeySpec.AT_SIGNATURE;
		try {
			// Create a new keyset for the key; an already existing keyset is reported as NTE_EXISTS.
			CryptProvider localProvider = 
					CryptProvider.getInstance(
							containerName, 
							providerName, 
							providerType, 
							8);
			PrivateKey privateKey = key.getPrivateKey();
			byte[] encodedKeyBytes = CredentialWriter.encodeKey(privateKey);
			byte[] formattedKey;
			boolean formatted = false;
			try {
				if (privateKey.getAlgorithm().equalsIgnoreCase("RSA")) {
					Integer keyFlags = key.getKeyInfo().getKeyFlags();
					// If we know this is a signing only key use blob format 1, else format 0 as an exchange key.
					if ((keyFlags != null) && ((keyFlags.intValue() & 0xc) == 0)) {
						formattedKey = CapiKeyFormatter.formatKey(encodedKeyBytes, 1);
					} else {
						formattedKey = CapiKeyFormatter.formatKey(encodedKeyBytes, 0);
						keySpec = KeySpec.AT_KEYEXCHANGE;
					}
				} else if (privateKey.getAlgorithm().equalsIgnoreCase("DSA")) {
					formattedKey = CapiKeyFormatter.formatKey(encodedKeyBytes, 2);
				} else {
					// The encoded key bytes are wiped on this failure path as well as after
					// formatting, so a plaintext copy never outlives this method.
					SecureUtils.wipe(encodedKeyBytes);
					throw new CapiException("Only RSA and DSA keys can be exported at this time.");
				}
				formatted = true;
			} finally {
				if (!formatted) {
					// If we created a new keyset, then we should delete it.
					localProvider.close();
					CryptProvider.getInstance(containerName, providerName, providerType, 16);
				}
			}
			SecureUtils.wipe(encodedKeyBytes);
			try {
				CryptKey key2 = CryptKey.importKey(
														localProvider, 
														formattedKey, 
														null, 
														0); 
				key2.close();
				localProvider.close();
			} catch (CapiException ce) {
				// Closed before the flag-16 call, which uses the same container, provider name and
				// type as the removal paths.
				localProvider.close();
				// If we created a new keyset, then we should delete it.
				CryptProvider.getInstance(
						containerName, 
						providerName, 
						providerType, 
						16);
				throw ce;
			} finally {
				SecureUtils.wipe(formattedKey);
			}
		} catch (CapiException ce) {
			// NTE_EXISTS is not an error. The import is skipped, and the certificate is still
			// linked to the named container below.
			if (ce.getSystemError() == com.solrator.toolkit.capi.Error.NTE_EXISTS) {
				// fall through ... the keyset already exists and is reused.
				Integer keyFlags = key.getKeyInfo().getKeyFlags();
				if (key.getPrivateKey().getAlgorithm().equalsIgnoreCase("RSA")
						&& !((keyFlags != null) && ((keyFlags.intValue() & 0xc) == 0))) {
					keySpec = KeySpec.AT_KEYEXCHANGE;
				}
			} else {
				throw ce;
			} 
		}
		CryptKeyProvInfo keyInfo = 
			new CryptKeyProvInfo(
					containerName, 	
					providerName, 	
					providerType, 		
					0,
					keySpec);
		// This property ties the certificate to its key container. addKeyAndCertificate relies on
		// it to tell a complete earlier import from one that needs the key again.
		context.setCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID, keyInfo);
	}
	
	private boolean hasKeyProvInfo(CertContext context) {
		try {
			Object kpi = 
				context.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
			if (null != kpi) {
				return true;
			} else {
				return false;
			}				
		} catch (CapiException ce) {
			// A failed property read counts as "no key info", which makes the caller import the
			// key again.
			return false;
		} 
	}
	
	private void setFriendlyName(CertContext context, IdentityEntry key) 
	throws CapiException {
		String friendlyName = null;
		Name subject = null;
		subject = (Name) key.getCertificate().getSubjectDN();
		if (subject != null) {
			String commonName;
			String[] commonNameArray = subject.getRDNs(ObjectID.commonName);
			if (commonNameArray.length > 0) {
				// When the subject has several CN values, the last one is used. For example, CN
				// values A and B give "B <usage> certificate".
				commonName = commonNameArray[commonNameArray.length - 1];
				friendlyName = commonName + " " + key.getKeyInfo().getUsageName() + " certificate";
			} else {
				friendlyName = subject.toString() + " " + key.getKeyInfo().getUsageName() + " certificate";
			}
		} else {
			friendlyName = "Unknown user " + key.getKeyInfo().getUsageName() + " certificate";
		}
		context.setCertificateProperty(CertPropertyId.CERT_FRIENDLY_NAME_PROP_ID, friendlyName);
	}
	
	private String buildContainerName(IdentityEntry signingIdentity, String uniqueId) 
	{
		StringBuffer keyInfoString = new StringBuffer(64);
		// Two layouts are used: "4|type|category|number|uniqueId" when the user has both keys, and
		// "1|80|number|uniqueId" or "1|20|number|uniqueId" otherwise. For example, a signing-only
		// key number 3 gives "1|80|3|" followed by the UniqueID.
		if (hasBothKeys) {
			keyInfoString.append("4|");
			keyInfoString.append(signingIdentity.getKeyInfo().getKeyType());
			keyInfoString.append('|');
			keyInfoString.append(signingIdentity.getKeyInfo().getKeyCategory());
			keyInfoString.append('|');
			keyInfoString.append(signingIdentity.getKeyInfo().getKeyNumber());
			keyInfoString.append('|');
			keyInfoString.append(uniqueId);
		} else {
			keyInfoString.append("1|");
			Integer keyFlags = signingIdentity.getKeyInfo().getKeyFlags();
			// If we know this is a signing only key use 80 else use 20 
			if ((keyFlags != null) && ((keyFlags.intValue() & 0xc) == 0)) {
				keyInfoString.append("80|");
			} else {
				keyInfoString.append("20|");
			}
			keyInfoString.append(signingIdentity.getKeyInfo().getKeyNumber());
			keyInfoString.append('|');
			keyInfoString.append(uniqueId);
		}
		return keyInfoString.toString();
	}
	
	private void removeExistingKey(IdentityEntry key) throws CapiException {
		X509Certificate cert = key.getCertificate();
		if (cert == null) return;
		certStore = CertStore.openSystemStore(null, "MY");
		certContext = CertContext.createCertificateContext(1, cert);
		existingContext = certStore.findCertificateInStore(certContext);
		if (existingContext == null) {
			// Already removed
			releaseHandles();
			return;
		}
		try {
			boolean encryptionKey = true;
			Integer keyFlags = key.getKeyInfo().getKeyFlags();
			if ((keyFlags != null) && ((keyFlags.intValue() & 0xc) == 0)) {
				encryptionKey = false;
			}
			// Keys that are not known to be signing-only are kept; only the archived property is
			// set on the certificate. Signing-only keys have their keyset and certificate removed.
			if (encryptionKey) {
				existingContext.setCertificateProperty(CertPropertyId.CERT_ARCHIVED_PROP_ID, null);
			} else {
				/* Destroy the private key */
				try {
					/* Open any existing keyset associated with the key. */
					CryptKeyProvInfo keyProvInfo = 
						(CryptKeyProvInfo) existingContext.getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);	
					if (keyProvInfo != null) {
						CryptProvider provider =
							CryptProvider.getInstance(
									keyProvInfo.getContainerName(),
									keyProvInfo.getProviderName(),
									keyProvInfo.getProviderType(),
									16);
					}
				} catch (CapiException ce) {
					// No valid key found associated with the certificate, ignore the error.
				} // Don't need to do anything with the provider
				/* Destroy the certificate */
				existingContext.deleteCertificateFromStore();
			}		
		} finally {
			releaseHandles();
		}	
	}
	
	/**
	 * Each handle is nulled after it is closed, so a second call, such as the one in
	 * writeIdentity's finally, closes nothing twice.
	 */
	private void releaseHandles() {
		if (existingContext != null) {
			existingContext.close();
			existingContext = null;
		}
		if (certContext != null) {
			certContext.close();
			certContext = null;
		}
		if (certStore != null) {
			certStore.close();
			certStore = null;
		}
		if (provider != null) {
			provider.close();
			provider = null;
		}		
	}
	
    /**
     * Removes all of the keys from the provided digital identity from CAPI.
     * 
     * @param capiSearch The identity to delete from CAPI.
     * @exception CapiException Delete could not be performed.
     */ 
	void removeIdentity(CapiIdentity capiSearch) throws CapiException {
		try {
			Collection keys = capiSearch.getCertificateAndKeyInfos();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				CapiCertificateAndKeyInfo entry = (CapiCertificateAndKeyInfo) i.next();
				CryptKeyProvInfo keyProvInfo = entry.getKeyProvInfo();
				/* Open any existing keyset associated with the key; and delete the key. */
				try {
					CryptProvider provider =
						CryptProvider.getInstance(
								keyProvInfo.getContainerName(),
								keyProvInfo.getProviderName(),
								keyProvInfo.getProviderType(),
								16);
				} catch (CapiException ce) {
					// Ignore if the keyset doesn't open or doesn't exist?
				} // Don't need to do anything with the provider
				certStore = CertStore.openSystemStore(null, "MY");
				certContext = CertContext.createCertificateContext(1, entry.getCertificate());
				CertContext context = certStore.findCertificateInStore(certContext);
				if (context != null) {
					context.deleteCertificateFromStore();
				}
				// Handles are released on every pass, because the next entry reopens the store and
				// context into the same fields.
				releaseHandles();
			}
		} finally {
			releaseHandles();
		}
	}
 
	String getContainerName() {
		return containerName;
	}
	
	String getProviderName2() {
		return providerName;
	}
	
	ProviderType getProviderType2() {
		return providerType;
	}
	
}
