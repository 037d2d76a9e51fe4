/*
 * Loads a user's keys and certificates from Windows CryptoAPI into a new CredentialState, either
 * from raw certificate contexts or from a prepared CapiIdentity. loadWithPassword ignores the
 * password, chooses the source, and clears the state on a CAPI or runtime failure; the certificate
 * contexts are closed after every attempt. Each usable certificate becomes a KeyEntry. Qualified
 * certificates get a CapiDummyPrivateKey built from the key provider info only, and the others
 * open the CAPI key container. The CA and root certificates come from each certificate's chain.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.User;
import com.solrator.toolkit.capi.CertChainContext;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertPropertyId;
import com.solrator.toolkit.capi.CryptKey;
import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;
import com.solrator.toolkit.capi.ProviderType;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.EntrustPrivateKey;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * CredentialReader for data obtained from Microsoft CryptoAPI.
 */
final class CapiCredentialReader2
	extends AbstractCredentialReader {

	/**
	 * These two statement IDs are what isQcCompliant looks for; a certificate carrying either one
	 * is given a placeholder key instead of an opened key container.
	 */
	private static final ObjectID qcComplianceOid = new ObjectID("0.4.0.1862.1.1", "id_etsi_qcs_QcCompliance");    // QCStatementId for qualified certificate compliance
	private static final ObjectID qcSyntaxOid = new ObjectID("1.3.6.1.5.5.7.11.1", "id_qcs_pkixQCSSyntax_v1"); // QCStatementId for the PKIX QCS syntax
	private CertContext[] certContexts;
	private CapiIdentity capiIdentity;


	CapiCredentialReader2(CertContext[] certContexts) {
		// Only the array is copied; the contexts themselves are shared and are closed by
		// loadWithPassword.
		this.certContexts = certContexts.clone();
	}

	CapiCredentialReader2(CapiIdentity capiIdentity) {
		this.capiIdentity = capiIdentity;
	}

	@Override
	void loadWithPassword(User user, SecureStringBuffer password) throws UserFatalException {
		this.user = user;
		// Every load starts from an empty state.
		state = new CredentialState();

		try {

			// The identity source wins if set. Each constructor sets just one source, so the final
			// branch is reached only when the constructor was given null.
			if(capiIdentity != null) {
				loadFromCapiIdentity();
			}
			else if(certContexts != null) {
				try {
					loadFromCertContexts();
				}
				catch(UserFatalException e) {
					// A certificate that fails to parse also wipes the partly filled credential set.
					clear();
					throw e;
				}
				finally {
					// The contexts are closed whether loading succeeds or fails.
					for(int i = 0; i < certContexts.length; i++) {
						certContexts[i].close();
					}
				}
			}
			else {
				throw new NullPointerException("Badly constructed CapiCredentialReader");
			}

		}
		catch(CapiException e) {
			// CAPI failures are wrapped after clearing, including a short chain reported by
			// loadFromCapiIdentity.
			clear();
			throw new UserFatalException("Failed to read CAPI identity", e);
		}
		catch(RuntimeException e) {
			// unexpected error, need to wipe the credential-set
			clear();
			throw e;
		}
	}

	void validate(User user, SecureStringBuffer password) {
		// no need to validate data from CAPI
	}

	private void loadFromCertContexts() throws CapiException, UserFatalException {
		KeyEntry entry = null;

		for(int i = 0; i < certContexts.length; i++) {
			CryptKeyProvInfo kpi = (CryptKeyProvInfo)certContexts[i].getCertificateProperty(CertPropertyId.CERT_KEY_PROV_INFO_PROP_ID);
			// Only certificates with key provider info from one of the four RSA provider types are
			// considered; others are skipped silently.
			if(kpi != null
			   && (kpi.getProviderType() == ProviderType.PROV_RSA_FULL
				   || kpi.getProviderType() == ProviderType.PROV_RSA_AES
				   || kpi.getProviderType() == ProviderType.PROV_RSA_SCHANNEL
				   || kpi.getProviderType() == ProviderType.PROV_RSA_SIG)) {
				CertChainContext chain = certContexts[i].getCertificateChain(null, null, 0);
				// only certificates with a chain of at least two are used
				if(chain != null && chain.getCertChain().size() >= 2) {
					iaik.x509.X509Certificate certificate;
					iaik.x509.X509Certificate rootCert;
					iaik.x509.X509Certificate caCert;
					try {
						certificate = new iaik.x509.X509Certificate(certContexts[i].getCertBytes());

						// Index 0 of the chain is the certificate itself, index 1 is its issuer
						// and the last element is the root. For [end, CA, root], rootCert is
						// element 2; for a chain of two, CA and root are the same certificate.
						CertContext rootContext = chain.getCertChain().get(chain.getCertChain().size() - 1);
						rootCert = new iaik.x509.X509Certificate(rootContext.getCertBytes());

						CertContext caContext = chain.getCertChain().get(1);
						caCert = new iaik.x509.X509Certificate(caContext.getCertBytes());
					}
					catch(CertificateException e) {
						// problem: bad certificate
						throw new UserFatalException("Bad certificate: ", e);
					}
					finally {
						// The chain is closed even when parsing fails.
						chain.close();
					}

					PrivateKey key;
					if(isQcCompliant(certificate)) {
						key = new CapiDummyPrivateKey(kpi);
					}
					else {
						key = CapiPrivateKey.getInstance(CryptKey.getInstance(CryptProvider.getInstance(kpi.getContainerName(), kpi.getProviderName(), kpi.getProviderType(), kpi.getFlags()), kpi.getKeySpec()));
					}

					entry = new KeyEntry((EntrustPrivateKey)key, certificate);
					state.addKeyEntry(entry);
					// Each matching certificate overwrites the CA certificate, so the last
					// match wins.
					state.setCaCertificate(caCert);
					// No root is recorded when the issuer is itself the last element of the chain.
					if(!caCert.equals(rootCert)) {
						state.setRootCertificate(rootCert);
					}
				}
			}
		}
	}

	private void loadFromCapiIdentity() throws CapiException, UserFatalException {
		KeyEntry entry = null;
		X509Certificate caCert = null;
		X509Certificate rootCert = null;

		// If the collection is empty, caCert stays null and is passed as null to setCaCertificate.
		Collection c = capiIdentity.getCertificateAndKeyInfo();
		Iterator iter = c.iterator();
		CapiCertificateAndKeyInfo info;
		while(iter.hasNext()) {
			info = (CapiCertificateAndKeyInfo)iter.next();

			iaik.x509.X509Certificate certificate = info.getCertificate();

			PrivateKey key;
			if(isQcCompliant(certificate)) {
				CryptKeyProvInfo kpi = info.getKeyProvInfo();
				key = new CapiDummyPrivateKey(kpi);
			}
			else {
				CryptKeyProvInfo kpi = info.getKeyProvInfo();
				key = CapiPrivateKey.getInstance(CryptKey.getInstance(CryptProvider.getInstance(kpi.getContainerName(), kpi.getProviderName(), kpi.getProviderType(), kpi.getFlags()), kpi.getKeySpec()));
			}

			entry = new KeyEntry((EntrustPrivateKey)key, certificate);
			// The archived flag comes from the identity data and has no counterpart in the context
			// path.
			entry.getCertDefinition().setArchived(Boolean.valueOf(info.isArchived()));
			state.addKeyEntry(entry);

			List chain = info.getChainToRoot();
			// Unlike the context path, which skips such certificates, a short chain here aborts
			// the whole load.
			if(chain == null || chain.size() < 2) {
				// problem: no chain
				throw new CapiException("Cannot process CAPI Identity, certificate chain length is less than 2.  Chain must consist of at least an end entity and it's issuing certificate");
			}
			caCert = (iaik.x509.X509Certificate)chain.get(1);
			// With exactly two elements rootCert keeps the value from an earlier info, if there was
			// one.
			if(chain.size() > 2) {
				rootCert = (iaik.x509.X509Certificate)chain.get(chain.size() - 1);
			}
		}

		state.setCaCertificate(caCert);
		if(rootCert != null && !caCert.equals(rootCert)) {
			state.setRootCertificate(rootCert);
		}
	}

	/**
	 * Returns true at the first statement matching either ID. A certificate whose QC extension
	 * cannot be parsed counts as not compliant, so it gets a real CAPI key.
	 */
	private static boolean isQcCompliant(iaik.x509.X509Certificate certificate) {
		try {
			QCStatements statements = (QCStatements)(certificate.getExtension(QCStatements.oid));
			if(statements != null) {
				QCStatement[] the_statements = statements.getQCStatements();
				if(the_statements != null) {
					for(int i = 0; i < the_statements.length; i++) {
						if(the_statements[i].getStatementID().equals(qcComplianceOid)
						   || the_statements[i].getStatementID().equals(qcSyntaxOid)) {
							return true;
						}
					}
				}
			}
		}
		catch(X509ExtensionInitException e) {
			// problem: bad extension
		}
		return false;
	}

	@Override
	CredentialReaderType getType() {
		return CredentialReaderType.CAPI_READER;
	}
}
