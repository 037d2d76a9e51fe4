package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.POPOSigningKey;

import iaik.x509.X509Extensions;

import java.security.PublicKey;

/**
 * <P>
 * Provides extra information for initiating a certificate request for an MS smart card logon certificate.
 * </P>
 */
public class CardMSCertReqInfo extends EntrustPKIXCMPInjectedCertReqInfo {

	/**
	 * Only the id is set; the public key, proof of possession and extensions stay unset until
	 * their setters run.
	 */
	public CardMSCertReqInfo(EntrustCertInfoId entrustCertInfoId) {
		super(entrustCertInfoId);
	}

	/**
	 *
	 * @param entrustCertInfoId the certificate info id of the request
	 * @param publicKey the public key of the certificate request
	 */
	public CardMSCertReqInfo(EntrustCertInfoId entrustCertInfoId,
							 PublicKey publicKey) {
		super(entrustCertInfoId);
		setPublicKey(publicKey);
	}

	/**
	 *
	 * @param entrustCertInfoId the certificate info id of the request
	 * @param publicKey the public key of the certificate request
	 * @param popoSigningKey the proof-of-possession of the request
	 */
	public CardMSCertReqInfo(EntrustCertInfoId entrustCertInfoId,
							 PublicKey publicKey,
							 POPOSigningKey popoSigningKey) {
		super(entrustCertInfoId);
		setPublicKey(publicKey);
		setPOPOSigningKey(popoSigningKey);
	}

	/**
	 *
	 * @param entrustCertInfoId the certificate info id of the request
	 * @param publicKey the public key of the certificate request
	 * @param popoSigningKey the proof-of-possession of the request
	 * @param x509Extensions the extensions of the request
	 */
	public CardMSCertReqInfo(EntrustCertInfoId entrustCertInfoId,
							 PublicKey publicKey,
							 POPOSigningKey popoSigningKey,
							 X509Extensions x509Extensions) {
		// Each setter runs after the superclass constructor, so every value passed here replaces
		// whatever state that constructor left.
		super(entrustCertInfoId);
		setPublicKey(publicKey);
		setPOPOSigningKey(popoSigningKey);
		setX509Extensions(x509Extensions);
	}

	/**
	 * The constructors call this overridable method, so a subclass override runs before that
	 * subclass's own fields are initialised.
	 */
	public void setPublicKey(PublicKey publicKey) {
		super.setPublicKey(publicKey);
	}

	/**
	 * Called from the constructors too, with the same caution as setPublicKey about subclass
	 * overrides.
	 */
	public void setPOPOSigningKey(POPOSigningKey popoSigningKey) {
		super.setPOPOSigningKey(popoSigningKey);
	}

	/**
	 * Returns whatever the superclass holds, which is unset until setPOPOSigningKey has been
	 * called.
	 */
	public POPOSigningKey getPOPOSigningKey() {
		return super.getPOPOSigningKey();
	}
}
