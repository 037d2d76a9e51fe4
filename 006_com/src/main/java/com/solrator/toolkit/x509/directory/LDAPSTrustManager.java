package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.HashSet;

import javax.net.ssl.X509TrustManager;

/**
 * The Entrust X509TrustManager. This TrustManager can be used by application which use the toolkit as a trusted source for certificate
 * chain validation.
 */
public class LDAPSTrustManager implements X509TrustManager {

	private X509TrustManager del;
	private boolean anonymousSSL;
	private static TraceLog trace;
	static {
		trace = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.LDAPSTrustManager", "LDAPSTrustManager");
	}

	/**
	 * Creates a LDAPSTrustManager instance that allow anonymous SSL. Check
	 * {@link #setAnonymousSSL(boolean)} for details
	 */
	public LDAPSTrustManager() {
		anonymousSSL = true;
	}

	/**
	 * Creates a LDAPSTrustManager for the specified Entrust Key and Certificate Container. If the container has a certificate store it
	 * will be used to build the trust store from. If it does not, then the CA certificate chain and the container's own certificates
	 * will be used to construct the trust store.
	 * @param cont The container from which to construct this TrustManager.
	 * @throws com.solrator.toolkit.exceptions.UserNotLoggedInException
	 * @throws com.solrator.toolkit.exceptions.UserFatalException
	 * @throws CertificationRootException
	 * @throws CertificateException
	 */
	public LDAPSTrustManager(KeyAndCertContainer cont) throws com.solrator.toolkit.exceptions.UserNotLoggedInException,
			com.solrator.toolkit.exceptions.UserFatalException, CertificationRootException, CertificateException {

		if (cont == null) {
			throw new IllegalArgumentException("An Entrust key/certificate container is required (cannot be null)");
		}

		CollectionCS store = cont.getCertificateStore();
		if (store == null) {

			// We will attempt to use the chains contained in the container.
			X509Certificate[] caChain = cont.getCaCertificateChain();
			X509Certificate verifyCert = cont.getVerificationCertificate();
			X509Certificate encryptCert = cont.getEncryptionCertificate();
			if ((caChain == null) && (verifyCert == null) && (encryptCert == null)) {
				throw new IllegalArgumentException(
						"The KeyAndCertContainer does not contain any certificates that can be used for validation.");
			}

			// We will build a set of certificates from the results.
			HashSet set = new HashSet();
			if (caChain != null) {
				for (int i = 0; i < caChain.length; i++) {
					set.add(caChain[i]);
				}
			}
			if (encryptCert != null) {
				set.add(encryptCert);
			}
			if (verifyCert != null) {
				set.add(verifyCert);
			}
			del = new ChainTrustManager((java.security.cert.X509Certificate[]) set.toArray(new java.security.cert.X509Certificate[0]));
		}
		else {
			del = new ChainTrustManager(store.getRootsOfTrust());

		}

	}

	/**
	 * Creates a LDAPSTrustManager using the supplied certificate array as trusted sources
	 * @param trustedCerts An array of trusted certificates.
	 */
	public LDAPSTrustManager(java.security.cert.X509Certificate[] trustedCerts) {
		del = new ChainTrustManager(trustedCerts);
	}

	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		if (del == null) {
			return new java.security.cert.X509Certificate[0];
		}
		return (del.getAcceptedIssuers());
	}

	/**
	 * Verifies if the client is trusted. The behavior of this method depends on the value of {@link #anonymousSSL}.
	 * 
	 * @param chain The certificate chain that will get verified against the local trusted certificates (known ROOT CA certificates)
	 * @param authType The type of authentication.
	 * 
	 * @throws CertificateException If the verification fails.
	 */
	public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
		if (!anonymousSSL) {
			if (del == null) {
				throw new CertificateException("No trusted certificates are configured; client chain cannot be validated");
			}
			del.checkClientTrusted(chain, authType);
		}
		else {
			trace.trace("Warning:  Anonymous SSL is being used, client chain will not be validated!");
		}
	}

	/**
	 * Verifies if the server is trusted. The behavior of this method depends on the value of {@link #anonymousSSL}.
	 * 
	 * @param chain The certificate chain that will get verified against the local trusted certificates (known ROOT CA certificates)
	 * @param authType The type of authentication.
	 * 
	 * @throws CertificateException If the verification fails.
	 */
	public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
		if (!anonymousSSL) {
			if (del == null) {
				throw new CertificateException("No trusted certificates are configured; server chain cannot be validated");
			}
			del.checkServerTrusted(chain, authType);
		}
		else {
			trace.trace("Warning:  Anonymous SSL is being used, server chain will not be validated!");
		}
	}

	/**
	 * Turns Anonymous SSL on or off. When this is set the certificate chains presented during a connection establishment
	 * will not be verified. Verification will only be performed when this is set to false.
	 * @param anonSSLOn If true, Anonymous SSL will be used, if false only validated chains will be used in SSL connections.
	 */
	public void setAnonymousSSL(boolean anonSSLOn) {
		this.anonymousSSL = anonSSLOn;
	}
}
