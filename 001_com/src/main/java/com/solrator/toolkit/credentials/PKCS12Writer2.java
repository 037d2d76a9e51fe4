/*
 * Writes a logged-in user's chosen key entries, each with its certificate and private key, into
 * one password-encrypted PKCS#12 stream, optionally followed by the user's CA chain. Callers
 * construct it with the stream, mode and hash count, call setReader, may call the optional
 * setters, then call writeIdentity. writeIdentity checks the user and policy, collects the entries
 * in a LinkedHashSet, turns each into a certificate bag and a key bag, encrypts with the reader's
 * password and writes to the stream. The writable flag is shared by setReader and writeIdentity,
 * so an instance completes at most one write.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.crypto.ec.EcPrivateKey;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;
import com.solrator.toolkit.x509.extensions.PKCS12ExportPermission;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.security.dsa.DSAPrivateKey;
import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

import java.io.OutputStream;
import java.security.KeyException;
import java.security.PrivateKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * PKCS12Writer is used to write credentials from a credential source to a 
 * PKCS12 file.
 */
class PKCS12Writer2 extends CredentialWriter {
	/**
	 * Used only when no explicit certificates were set: 4 takes all entries, 3 takes current
	 * entries, 0 takes the signing entry, 1 the decryption entry and 2 both. Any other value
	 * throws a RuntimeException, which writeIdentity wraps in a UserFatalException.
	 */
	private int exportMode = -1;
	/**
	 * Becomes false only after a successful writeTo. A write that fails leaves it true, so the
	 * same instance can be used to try again.
	 */
	private boolean writable = false;
	/**
	 * Passed to the PKCS12 constructor. writeIdentity rejects it when it is below the client
	 * policy's minimum.
	 */
	private int hashCount = DEFAULT_HASH_COUNT;
	OutputStream output = null;
	private CredentialReader reader;
	/**
	 * When non-null, these certificates choose the entries and exportMode is ignored.
	 */
	private X509Certificate[] certificates;
	/**
	 * Read only when an EC key is converted, to choose its PKCS#8 format string.
	 */
	private boolean entrustFormat;
	private boolean includeCaChain;
	
	/**
	 * Creates a new PKCS#12 file writer to write credentials from a source 
	 * to a PKCS#12 file.
	 * @param output OutputStream; the PKCS#12 file will be written to it
	 * @param exportMode int; export mode
	 * @param hashCount int; how many times to hash the password
	 */
	PKCS12Writer2(OutputStream output, int exportMode, int hashCount) {
		this.output = output;
		this.hashCount = hashCount;
		writable = true;
		this.exportMode = exportMode;
		// Include the CA chain by default.
		includeCaChain = true;
	}
	
	/**
	 * Returns whether this credential writer can still perform its write.
	 * @return boolean.
	 */
	@Override
	boolean isWritable() { return writable; }
	
	/**
	 * Set the reader whose credentials will be written to the PKCS#12 file.  
	 * @param reader CredentialReader.
	 */
	@Override
	void setReader(CredentialReader reader) throws UserFatalException {
		// The type is checked on the base reader, and this happens before the writable check. A
		// wrong reader type is therefore reported even after a write has completed.
		CredentialReader unwrapped = reader.getBaseReader();
		int credentialType = unwrapped.getType();
		if (!( (credentialType == 0) ||
				(credentialType == 1) ||
				(credentialType == 8) ||
				(credentialType == 7) ||
				(credentialType == 12) ||
				(credentialType == 10)) ) {
			throw new UserFatalException("Invalid credential reader/credential writer combination; a PKCS12Writer " +
					"cannot be used to write a Digital Identity store that was read using a " + unwrapped.getClass().getName());
		}
		if (!isWritable()) {
			throw new UserFatalException("A Digital Identity store has already " +
					"been written, multiple writes with the same PKCS12Writer object");
		} else {
			this.reader = unwrapped;
		}
	}
	
	/**
	 * Returns the PKCS#12 format ID value.
	 * @return int.
	 */
	@Override
	int getFormatId() { return 4; }
	
	/**
	 * Preconditions are checked in order: still writable, a reader, a user, logged in, client
	 * settings, export permission and minimum hash count. Every exception, including a
	 * UserFatalException raised by those checks, is rewrapped as "Could not write PKCS12 data"
	 * with the original as its cause.
	 */
	@Override
	void writeIdentity(IdentityEntry mainIdentity) throws UserFatalException {
	   	try {
	    	if (!isWritable()) {
	    		throw new UserFatalException("Unable to write since the PKCS#12 writer " +
	    		"has already performed a write operation; PKCS#12 writers are only capable " +
	    		"of performing a single write operation");
	    	}
	    	if (reader == null) {
	    		throw new UserFatalException("Credential reader not found; this credential " +
	    		"writer can only be used to perform write operations in conjunction with " +
	    		"a logged-in User object");
	    	}
	    	User user = reader.getUser();
	    	if (user == null) {
	    		throw new UserFatalException("User not found; this credential " +
	    		"writer can only be used to perform write operations in conjunction with " +
	    		"a logged-in User object");
	    	}
	    	if (!user.isLoggedIn()) {
	    		throw new UserFatalException("User not logged-in; this credential " +
	    		"writer can only be used to perform write operations in conjunction with " +
	    		"a logged-in User object");
	    	}
	    	ClientSettings clientSettings = user.getClientSettings();
	    	if (clientSettings == null) {
	    		throw new UserFatalException("Client policy settings not found; this credential " +
	    		"writer can only be used to perform write operations in conjunction with " +
	    		"a logged-in User object");
	    	}
	    	// Readers of type 7 skip only the role export permission. The per-certificate
	    	// exportability and hash-count checks still apply to them.
	    	if (reader.getType() != 7) {
	    		 if (!user.getClientSettings().getPermitP12Export()) {
	    			 throw new UserFatalException("PKCS#12 export is not permitted for this user; " +
	    			 		"role policy 'entrustAllowPKCS12Export' not set");
	    		 }
	    	}
	    	if (hashCount < clientSettings.getPKCS12ExportMinimumHashCount()) {
	    		throw new UserFatalException("Hash count is lower than the minimum " +
	    				"permitted value; minimum: " + clientSettings.getPKCS12ExportMinimumHashCount() +
	    				", found: " + hashCount);
	    	}
	    	
	    	DigitalIdentity identity = reader.getDigitalIdentity();
	    	// LinkedHashSet to prevent duplicates while keeping order.
	    	Collection lookup = new LinkedHashSet();

	    	// In this path an entry that is not found or not exportable is silently skipped. The
	    	// mode paths below instead throw from checkExportable.
	    	if (certificates != null)
	    	{
	    		for (int i=0; i<certificates.length; i++)
	    		{
	    			IdentityEntry key = identity.findEntry(certificates[i]);
	    			// Exportability is judged on the entry's own certificate if it has one,
	    			// otherwise on the requested certificate.
	    			if ((key != null)&&(isExportable(key.getCertificate() != null ? key.getCertificate() : certificates[i],clientSettings))) {
	    				if (key.getCertificate() == null) {
	    					// A new entry is built for the requested certificate so that the entry
	    					// returned by findEntry is not modified.
	    					key = new IdentityEntry(key);
	    					key.setCertificate(certificates[i]);
	    				}
	    				lookup.add(key);
	    			}
	    		}
	    	}
	    	else if (exportMode == 4) {		
	    		Iterator i = identity.getAllEntries().iterator();
	    		while (i.hasNext()) {
	    			IdentityEntry key = (IdentityEntry)i.next();
	    			// Entries without a certificate are skipped, because each bag needs the
	    			// certificate's serial number and labels.
	    			if ( ! ((key == null) || (key.getCertificate() == null)) ) {
	    				// Add the key if the entry is non-null and certificate is non-null.
	    				checkExportable(key.getCertificate(),clientSettings);
	    				lookup.add(key);
	    			}
	    		}
	    	} else if (exportMode == 3) {
	    		Iterator i = identity.getCurrentEntries().iterator();
	    		while (i.hasNext()) {
	    			IdentityEntry key = (IdentityEntry)i.next();
	    			if ( ! ((key == null) || (key.getCertificate() == null)) ) {
	    				// Add the key if the entry is non-null and certificate is non-null.	    				
	    				checkExportable(key.getCertificate(),clientSettings);
	    				lookup.add(key);
	    			}
	    		}
	    	} else if ((exportMode == 1) || 
	    			(exportMode == 0) ||
	    			(exportMode == 2) ) {
	    		// Get the keys / check if we should dump them.
	    		IdentityEntry key = null;
	    		// Mode 2 runs both blocks. If the decryption entry equals the signing entry, the
	    		// set keeps a single copy, so only one pair of bags is written.
	    		if ((exportMode == 0) || (exportMode == 2)) {
	    			key = identity.getSigningEntry();
	    			if (key == null) {
	    				throw new UserFatalException("Attempting to export User's signing key, but User has no signing key");
	    			} else {
	    				checkExportable(key.getCertificate(),clientSettings);
	    				lookup.add(key);
	    			}
	    		}
	    		if ((exportMode == 1) || (exportMode == 2)) {
	    			key = identity.getDecryptionEntry();
	    			if (key == null) {
	    				throw new UserFatalException("Attempting to export User's decryption key, but User has no decryption key");
	    			} else {
	    				checkExportable(key.getCertificate(),clientSettings);
	    				lookup.add(key);
	    			}
	    		}
	    	} else {
	    		throw new RuntimeException("Invalid mode.");
	    	}
	    	// An empty set is an error. For example, explicit certificates that all fail lookup or
	    	// the exportability check end here.
	    	if (!lookup.isEmpty()) {
		    	List pkcs12Keys = new LinkedList();
		    	List pkcs12Certs = new LinkedList();
		    	Iterator i = lookup.iterator();
		    	while (i.hasNext()) {
		    		IdentityEntry key = (IdentityEntry)i.next();
					X509Certificate cert = key.getCertificate();
					// The same serial-number bytes are passed as the third argument to both the
					// certificate bag and the key bag, which pairs each key with its certificate.
					byte[] serialNum = cert.getSerialNumber().toByteArray();
		    		pkcs12Certs.add(new CertificateBag(cert, buildCertificateLabel(cert), serialNum));
		    		pkcs12Keys.add(new KeyBag(convertPrivateKey(key.getPrivateKey()), buildKeyLabel(cert), serialNum));
     	    	}
		    	// CA certificates are added after all entity certificates, with no label and no
		    	// identifier.
		    	if (includeCaChain) {
		    		X509Certificate[] caChain = user.getCaCertificateChain();
		    		for (int j = 0; j < caChain.length; j++) {
		    			pkcs12Certs.add(new CertificateBag(caChain[j]));
		    		}
		    	}
		    	PKCS12 pfx = new PKCS12((KeyBag[]) pkcs12Keys.toArray(new KeyBag[pkcs12Keys.size()]),
		    			(CertificateBag[]) pkcs12Certs.toArray(new CertificateBag[pkcs12Certs.size()]),
		    			hashCount);
		    	// The reader's password is converted to a char array and wiped in finally, even
		    	// when encrypt fails.
		    	char[] password = reader.getPassword().toCharArray();
		    	try {
		    		pfx.encrypt(password);
		    	} finally {
		    		SecureUtils.wipe(password);
		    	}
		    	pfx.writeTo(output);
		    	// Cleared only after writeTo returns. This makes later setReader and writeIdentity
		    	// calls fail.
		    	writable = false;
	    	} else {
	    		throw new UserFatalException("There are no keys/certificates to be exported");
	    	}
	    } catch (Exception e) {
	    	throw new UserFatalException("Could not write PKCS12 data",e);
	    }
	}

	/** Password changes are not performed by this writer. */
	@Override
	void changePassword(SecureStringBuffer oldPassword, SecureStringBuffer newPassword) throws UserFatalException {
	}
	
	void setCertificates(X509Certificate[] certs) {
			certificates = certs;
	}
	
	void setEntrustFormat(boolean eFormat) {
			entrustFormat = eFormat;
	}
	
	void setIncludeCaChain(boolean includeCaChain) {
		this.includeCaChain = includeCaChain;
	}
	
	/**
	 * The label is the subject DN followed by usage text and " Key". For example, a certificate
	 * with no key-usage extension gives "<subject> Signing and Decryption Key". The bits are
	 * tested in the order shown, and if none of them is set the result is just "<subject> Key".
	 */
	private String buildKeyLabel(X509Certificate cert) {
		KeyUsage keyUsage = cert.getKeyUsageExtension();
		StringBuffer usageText = new StringBuffer(cert.getSubjectDN().toString());
		// No extension, or both usage bits 4 and 1 set, means signing and decryption.
		if ((keyUsage == null) || ((keyUsage.isSet(4)) &&
				(keyUsage.isSet(1)))) {
			usageText.append(" Signing and Decryption");
		} else if (keyUsage.isSet(4) ||
				keyUsage.isSet(16)) {
			usageText.append(" Decryption");
		} else if (keyUsage.isSet(1)) {
			usageText.append(" Signing");
		} else if (keyUsage.isSet(2)) {
			usageText.append(" Non-repudiation");
		} 
		usageText.append(" Key");
		return usageText.toString();
	}
	
	/**
	 * Follows the same bit tests and order as buildKeyLabel, but uses certificate wording and ends
	 * with " Certificate".
	 */
	private String buildCertificateLabel(X509Certificate cert) {
		KeyUsage keyUsage = cert.getKeyUsageExtension();
		StringBuffer certLabel = new StringBuffer(cert.getSubjectDN().toString());
		// No extension, or both usage bits 4 and 1 set, means encryption and verification.
		if ((keyUsage == null) || ((keyUsage.isSet(4)) &&
				(keyUsage.isSet(1)))) {
			certLabel.append(" Encryption and Verification");
		} else  if (keyUsage.isSet(4) ||
				keyUsage.isSet(16)) {
			certLabel.append(" Enryption");
		}  else if (keyUsage.isSet(1)) {
			certLabel.append(" Verification");
		} else if (keyUsage.isSet(2)) {
			certLabel.append(" Non-repudiation");
		} 
		certLabel.append(" Certificate");
		return certLabel.toString();
	}

	/**
	 * Converts the EntrustPrivateKey to a RSAPrivateKey, DSAPrivateKey or EcPrivateKey for export in PKCS#12.
	 * @param key PrivateKey to convert.
	 * @return a RSAPrivateKey, DSAPrivateKey or EcPrivateKey.  A KeyException will be thrown for other key types.
	 */
	private final PrivateKey convertPrivateKey(PrivateKey key) throws KeyException {
		// Only keys of the toolkit's own private-key class are re-encoded and parsed into library
		// key objects; any other key is returned unchanged. The RSA and DSA names are matched
		// case-sensitively, while EC and ECDSA are matched ignoring case.
		if (key instanceof EntrustPrivateKey) {
			byte[] rawKey = null;
			PrivateKey value = null;
			try {
				rawKey = CredentialWriter.encodeKey(key);
				if (key.getAlgorithm().equals("RSA")) {
					value = new RSAPrivateKey(rawKey);
				} else if (key.getAlgorithm().equals("DSA")) {
					value = new DSAPrivateKey(rawKey);
				} else if ("EC".equalsIgnoreCase(key.getAlgorithm()) || "ECDSA".equalsIgnoreCase(key.getAlgorithm())) {
					EcPrivateKey convertedKey = new EcPrivateKey(rawKey);
					if (entrustFormat == true) {
						convertedKey.setFormat("PKCS#8-Entrust");
					} else {
						convertedKey.setFormat("PKCS#8");
					}
					value = convertedKey;
				} else {
					// This exception is caught just below and rewrapped as "Could not parse key:
					// ...", so unknown types surface with that message.
					throw new KeyException("Invalid private key type!");
				}
			} catch (Exception e) {
				throw new KeyException("Could not parse key: " + e.getMessage());
			} finally {
				// Runs on success and on failure, so the encoded key bytes never outlive this
				// call.
				SecureUtils.wipe(rawKey);
			}
			return value;	
		} else {
			return key;
		}
	}

	/** Returns true if a key(certificate) can be exported to a PKCS#12. */
	private boolean isExportable(X509Certificate cert, ClientSettings clientSettings) {
		boolean exportable = false;
		// The policy's all-exportable setting overrides the certificate. Otherwise only the
		// presence of the export-permission extension is checked, not its content, and an error
		// while reading it counts as not exportable.
		if (clientSettings.isAllExportable()) {
			exportable = true;
		} else {
			try {
				PKCS12ExportPermission exportExtension = (PKCS12ExportPermission) cert.getExtension(PKCS12ExportPermission.oid);
				if (exportExtension != null) {
					exportable = true;
				}
			} catch (Exception e) {
				exportable = false;
			}
		}		
		return exportable;
	}
	
	/** Verifies whether a key(certificate) may be exported to PKCS#12, otherwise, a UserFatalException is thrown. */
	private void checkExportable(X509Certificate cert, ClientSettings clientSettings) throws UserFatalException {
		if (!isExportable(cert,clientSettings)) throw new UserFatalException("PKCS#12 export is not permitted " +
    				"for one or more of the user's key on which export is being attempted; PKCS12ExporPermission " +
    				"absent from certificate and role policy 'entrustAllExportable' not set");		
	}
	
	private static final int DEFAULT_HASH_COUNT = 2000;
	
}
