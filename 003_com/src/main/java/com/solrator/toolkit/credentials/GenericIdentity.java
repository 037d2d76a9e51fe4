package com.solrator.toolkit.credentials;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A digital identity built from the certificates and keys found on a token.
 * <p>
 * This implementation is used by {@link GenericIdentities}.
 */
public class GenericIdentity extends Identity {

	List<GenericCertificateAndKeyInfo> certificateAndKeyInfos;

	/**
	 * Creates an Identity from specified certificate and key info.
	 * 
	 * @param certAndKeyInfo
	 *            representation of a certificate and possible key.
	 */
	public GenericIdentity(GenericCertificateAndKeyInfo certAndKeyInfo) {

		// The first certificate sets both the identity name and the issuer. The issuer never
		// changes afterwards.
		if (certAndKeyInfo == null) {
			throw new IllegalArgumentException("certAndKeyInfo should not be null");
		}

		try {
			certificateAndKeyInfos = new LinkedList<GenericCertificateAndKeyInfo>();
			certificateAndKeyInfos.add(certAndKeyInfo);
			m_idenityName = certAndKeyInfo.getCertificate().getSubjectDN();
			m_identityIssuer = certAndKeyInfo.getCertificate().getIssuerDN();

			// No chain to root exists! Unverified identity.
			if (certAndKeyInfo.getChainToRoot() == null) {
				m_unverifiedIdentity = true;
			}

		} catch (IllegalArgumentException exceptionToBeRethrown) {
			/*
			 * rethrow
			 */
			throw exceptionToBeRethrown;
		}

	}

	@Override
	public ContainerName getContainerName() {
		return null;
	}

	/**
	 * Adds the specified certificate (<code>certAndKeyInfo</code>) to this
	 * instance. The identity name is taken from the new certificate unless an
	 * existing certificate is newer.
	 * 
	 * @param certAndKeyInfo
	 *            the new certificate to be added corresponding to this
	 *            <code>Identity</code>
	 */
	void addCertificateAndKeyInfo(CertificateAndKeyInfo certAndKeyInfo) {

		// The name is replaced unless some existing certificate has a strictly later notBefore.
		// Equal dates still replace. Example: existing certificates dated day 1 and day 5 with a
		// new one dated day 5 gives a replace; a new one dated day 3 keeps the name.
		Iterator<GenericCertificateAndKeyInfo> itCertificateAndKeyInfos = certificateAndKeyInfos.iterator();

		boolean replaceIdentityName = true;

		Date newCertificateDate = certAndKeyInfo.getCertificate().getNotBefore();

		while (itCertificateAndKeyInfos.hasNext()) {
			GenericCertificateAndKeyInfo generateiCertificateAndKeyInfo = itCertificateAndKeyInfos.next();

			try {

				if (replaceIdentityName == true) {

					Date existingCertificateDate = generateiCertificateAndKeyInfo
							.getCertificate().getNotBefore();

					if (existingCertificateDate.after(newCertificateDate)) {
						replaceIdentityName = false;
					}

				}

			} catch (IllegalArgumentException exceptionToBeRethrown) {
				/*
				 * rethrow
				 */
				throw exceptionToBeRethrown;
			}

		}

		try {
			// Only GenericCertificateAndKeyInfo instances can be added. Any other type throws
			// ClassCastException before the list changes.
			certificateAndKeyInfos.add((GenericCertificateAndKeyInfo) certAndKeyInfo);

			if (replaceIdentityName == true) {
				m_idenityName = certAndKeyInfo.getCertificate().getSubjectDN();
			}

		} catch (IllegalArgumentException exceptionToBeRethrown) {
			/*
			 * rethrow
			 */
			throw exceptionToBeRethrown;
		}

	}

	public Format getFormat() {

		return null;
	}

	/**
	 * Returns the certificate and key infos corresponding to this
	 * <code>Identity</code>.
	 * 
	 * @return an unmodifiable view of the <code>GenericCertificateAndKeyInfo</code>s.
	 */
	public Collection<GenericCertificateAndKeyInfo> getCertificateAndKeyInfo() {
		// The view is read-only but live, so later additions show through it.
		return Collections.unmodifiableList(this.certificateAndKeyInfos);
	}

}
