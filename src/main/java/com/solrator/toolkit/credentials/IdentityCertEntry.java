package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/** Holds a pair of certificate info ids together with the associated
 * private key, certificate and their encrypted forms.
 */
class IdentityCertEntry {
	/* package */ IdentityCertEntry(EntrustCertInfoId primaryId, EntrustCertInfoId secondaryId) {
		// Only the two ids are set here. The key, the certificate and their encrypted forms stay
		// null until set.
		_primaryId = primaryId;
		_secondaryId = secondaryId;
	}	
	
	/** Returns the primary EntrustCertInfoId of this entry. */
	EntrustCertInfoId getPrimaryInfoId() {
		return _primaryId;
	}
	
	/** Returns the secondary EntrustCertInfoId of this entry. */
	EntrustCertInfoId getSecondaryInfoId() {
		return _secondaryId;
	}

	PrivateKey getPrivateKey() {
		return _privateKey;
	}

	void setPrivateKey(PrivateKey privateKey) {
		_privateKey = privateKey;
	}

	EncryptedValue getEncryptedKey() {
		return _encryptedKey;
	}

	void setEncryptedKey(EncryptedValue encryptedKey) {
		_encryptedKey = encryptedKey;
	}

	X509Certificate getCertificate() {
		return _certificate;
	}

	void setCertificate(X509Certificate certificate) {
		_certificate = certificate;
	}

	EncryptedValue getEncryptedCert() {
		return _encryptedCert;
	}

	void setEncryptedCert(EncryptedValue encryptedCert) {
		_encryptedCert = encryptedCert;
	}

	/* private data */
	private EntrustCertInfoId _primaryId;
	private EntrustCertInfoId _secondaryId;
	/**
	 * Each of these fields is set independently, so any of them may still be null when read.
	 */
	private PrivateKey _privateKey;
	private EncryptedValue _encryptedKey;
	private X509Certificate _certificate;
	private EncryptedValue _encryptedCert;
}
