package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class holds a collection of GenericIdentity objects; 
 * mechanisms are provided to match and retrieve CertificateAndKeyInfo objects
 * with a GenericIdentityFilter. 
 */
public class GenericIdentities extends AbstractCollection<GenericIdentity> implements TokenIdentityFilter {

	private static final TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
			GenericIdentities.class.getName(),
			GenericIdentities.class.getSimpleName());

	private List<GenericIdentity> identities;

	protected GenericIdentities() {
		// A LinkedList keeps the insertion order, so findFirstMatchingIdentity returns the
		// earliest-added identity that matches.
		identities = new LinkedList<GenericIdentity>();
	}

	void addIdentity(GenericIdentity identity) {
		identities.add(identity);
	}

	/**
	 * Two identities match only when both the subject DN and the issuer DN are equal, compared
	 * case-insensitively on their comparable strings. A null certAndKeyInfo never matches. The
	 * issuer names are read only after the subjects agree.
	 */
	public boolean matchIdentity(Identity genericIdentity, CertificateAndKeyInfo certAndKeyInfo) {

		boolean match = false;

		if (certAndKeyInfo == null) {
			return match;
		}

		String certDistinguishedName = certAndKeyInfo.getCertificate()
				.getSubjectDN().getComparableString();
		String idDistinguishedName = genericIdentity
				.getDistinguishedName().getComparableString();

		if ((idDistinguishedName.equalsIgnoreCase(certDistinguishedName))) {

			certDistinguishedName = certAndKeyInfo.getCertificate()
					.getIssuerDN().getComparableString();
			idDistinguishedName = genericIdentity
					.getDistinguishedIssuerName().getComparableString();

			if ((idDistinguishedName
					.equalsIgnoreCase(certDistinguishedName))) {
				match = true;
			} 
		}

		return match;
	}

	/**
	 * Returns an iterator which provides access to the members of this
	 * collection.
	 */
	public Iterator<GenericIdentity> iterator() {
		return new IdentityIterator(identities);
	}

	/**
	 * Reports the number of identities within the collection
	 * 
	 * @return the number of identities within the collection
	 */
	public int size() {
		return identities.size();
	}

	/**
	 * Returns the first identity in this collection that the filter matches
	 * with the given certAndKeyInfo, or <code>null</code> if there is none.
	 * If no filter is given, this collection is used as the filter.
	 */
	protected GenericIdentity findFirstMatchingIdentity(GenericCertificateAndKeyInfo certAndKeyInfo,
			TokenIdentityFilter filter) {

		// With no filter, the subject-and-issuer match in matchIdentity decides grouping.
		if (filter == null) {
			filter = this;
		}

		for (GenericIdentity identity : identities) {
			if (filter.matchIdentity(identity, certAndKeyInfo)) {
				return identity;
			}
		}

		return null;
	}

	/**
	 * Given a PKCS#11 session, an identity filter and a token identity filter,
	 * finds all identities on the token that the identity filter accepts.
	 * 
	 * @param acceptableCredentialFilter
	 *            Filter that decides which collected identities are accepted.
	 * @param acceptableIdentityFilter
	 *            Filter used to match certificates to identities while
	 *            collecting them.
	 * @return List of acceptable identities.
	 */
	public static List<Identity> findAcceptableIdentities(JNIPKCS11 pkcs11,
			long session, GenericIdentityFilter acceptableCredentialFilter, 
			TokenIdentityFilter acceptableIdentityFilter) throws UserFatalException {

		List<Identity> acceptableIdentities = new ArrayList<Identity>();

		GenericIdentities newIdentities = findIdentities(pkcs11, session, acceptableIdentityFilter);
		
		// A UserFatalException from acceptIdentity ends the whole call. Identities already
		// accepted are not returned.
		for (GenericIdentity genericIdentity : newIdentities) {
			try {

				if (acceptableCredentialFilter.acceptIdentity(genericIdentity)) {
					acceptableIdentities.add(genericIdentity);
				}

			} catch (UserFatalException userFatalException) {
				throw userFatalException;
			}

		}
		

		return acceptableIdentities;
	}

	/**
	 * Given a PKCS#11 session find all identities on token given a filter
	 */
	private static GenericIdentities findIdentities(JNIPKCS11 pkcs11, long session,
			TokenIdentityFilter acceptableIdentityFilter) throws UserFatalException {

		GenericIdentities newIdentities = new GenericIdentities();
		
		long [] allObjectHandles;
		try {
			// Failing to list the handles fails the entire search. This differs from per-object
			// failures below, which are skipped.
			allObjectHandles = pkcs11.getAllObjectHandles(session);
		} catch (UserFatalException UserfatalException) {
			log.trace(String.format("UserFatalException thrown in findIdentities trying to get all object handles: %s",UserfatalException.getMessage()),UserfatalException);
			throw UserfatalException;
		}

		/*
		 * objects that cannot be read as a certificate are skipped
		 */
		for (int i = 0; i < allObjectHandles.length; i++) {
			long objectHandle = allObjectHandles[i];
			X509Certificate certificate;

			// Objects whose value cannot be read or parsed as an X.509 certificate are skipped, so
			// keys and other objects never form identities.
			try {
				byte[] encodedCertificate = pkcs11.getCertificate(session,
						objectHandle);
				certificate = new X509Certificate(encodedCertificate);
			} catch (UserFatalException exceptionToBeHandledLater) {
				continue;
			} catch (CertificateException exceptionToBeHandledLater) {
				continue;
			}

			GenericCertificateAndKeyInfo certificateAndKeyInfo = new GenericCertificateAndKeyInfo(
					objectHandle, certificate);

			try {
				
				// The lookup must happen before any add. A certificate either joins the first
				// identity it matches or starts a new one.
				GenericIdentity newIdentity = newIdentities.findFirstMatchingIdentity(
						certificateAndKeyInfo, acceptableIdentityFilter);
				
				if (newIdentity == null) {
					
					newIdentity = new GenericIdentity(certificateAndKeyInfo);
					
					newIdentities.addIdentity(newIdentity);
					// The label and key ID are read only for the trace. A UserFatalException from
					// them reaches the catch below after the identity was already added or
					// extended.
					log.trace(String.format("Found new Identity: %s handle: %s label: %s ID: %s",certificateAndKeyInfo.getCertificate().getSubjectDN(),objectHandle,pkcs11.getLabel(session, objectHandle),pkcs11.getKeyID(session, objectHandle)));
				
				} else {
					newIdentity.addCertificateAndKeyInfo(certificateAndKeyInfo);
					log.trace(String.format("Add to existing Identity: %s handle: %s label: %s ID: %s",certificateAndKeyInfo.getCertificate().getSubjectDN(),objectHandle,pkcs11.getLabel(session, objectHandle),pkcs11.getKeyID(session, objectHandle)));
				}
				
			} catch (UserFatalException exceptionToBeHandledLater) {
				// objects that fail here are skipped
				continue;
			}

		}

		return newIdentities;
	}

	/**
	 * Given an identity and a CertficateFilter, return the certificates that the filter accepts.
	 */
	public static List<GenericCertificateAndKeyInfo> getCertificateAndKeyInfos(GenericIdentity identity,
			GenericCertificateFilter acceptableCertificateFilter) {

		List<GenericCertificateAndKeyInfo> acceptableCertificates = new ArrayList<GenericCertificateAndKeyInfo>();

		/*
		 * iterate over a copy of the identity's certificates
		 */
		
		Collection<GenericCertificateAndKeyInfo> idCerts = identity.getCertificateAndKeyInfo();
		
		// The loop runs over a snapshot. The returned list keeps the identity's certificate order,
		// holding only the accepted entries.
		Collection<GenericCertificateAndKeyInfo> idCertsCopy = new ArrayList<GenericCertificateAndKeyInfo>(idCerts);
		

		for (GenericCertificateAndKeyInfo generateCertificateInfo : idCertsCopy) {
			if (acceptableCertificateFilter.acceptCertificate(generateCertificateInfo.getCertificate())) {
				acceptableCertificates.add(generateCertificateInfo);
			} else {
				
				iaik.x509.X509Certificate x509Certificate = generateCertificateInfo.getCertificate();

				log.trace(String.format("Certificate not accepted issuer: %s subjectName: %s serialNumber: %s",x509Certificate.getIssuerDN().getName(),x509Certificate.getSubjectDN().getName(),x509Certificate.getSerialNumber().toString()));

			}
		}

		return acceptableCertificates;
	}

}
