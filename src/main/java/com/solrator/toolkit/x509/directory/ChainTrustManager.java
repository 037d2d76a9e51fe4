package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
* A package-private X509TrustManager that validates LDAPS certificate chains against a set of trusted certificates.
*/
class ChainTrustManager implements X509TrustManager {

	/**
	* The CertificateStore that will always be used if it can be built.
	*/
	private CollectionCS certStore;

	/**
	* The list of trusted certificates passed into the ChainTrustManager (used for "contains" checks prior to full validations).
	*/
	private X509Certificate[] trustedCerts;

	private static TraceLog trace;
	static {
		trace = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.LDAPSTrustManager", "LDAPSTrustManager");
	}

	ChainTrustManager(X509Certificate[] trustedCerts) {
		this(trustedCerts, null, null);
	}

	/**
	* Constructs a ChainTrustManager.
	* @param trustedCerts The trust store to use for validations.
	* @param directory The directory used by the certificate verifier.
	* @param settings The client settings used by the certificate verifier.
	*/
	ChainTrustManager(X509Certificate[] trustedCerts, LdapDirectory directory, ClientSettings settings) {

		// Initialize the certificateStore to null
		this.certStore = null;

		// First thing is to convert the X509Cert into an X509Certificate
		iaik.x509.X509Certificate[] iTrusted;
		try {
			iTrusted = iaik.utils.Util.convertCertificateChain(trustedCerts);
			// Now get the certificate store.
			this.certStore = (new CertVerifier(iTrusted, directory, settings)).getCertificateStore();
		}
		catch (com.solrator.toolkit.exceptions.CertificationRootException certExA) {

			// There are no Root CAs in the trustStore.
			trace.trace("No Root certificates found.  No validation to a trusted root can be performed.");
			certStore = null;
		}
		catch (CertificateException certException) {
			// If the conversion fails we cannot continue
			trace.trace("Problem encountered when converting certificates.  No validation to a trusted root can be performed.");
			certStore = null;
		}

		this.trustedCerts = trustedCerts;
	}

	/**
	* Return an array with the trusted certificates.
	* @return the trusted certificates
	*/
	public X509Certificate[] getAcceptedIssuers() {
		return this.trustedCerts;
	}

	/**
	* Return true if the client is trusted, false if not.
	*/
	public boolean isClientTrusted(X509Certificate[] chain) {
		try {
			// Try and validate the client.
			this.validateChain(chain);

			// If we made it here, then we're validated.
			return true;
		}
		catch (Exception ex) {
			// If we go into an exception, then it wasn't validated. Just return false.
			return false;
		}
	}

	/**
	* Return true if the server is trusted, false if not.
	*/
	public boolean isServerTrusted(X509Certificate[] chain) {
		try {
			// Try and validate the server.
			this.validateChain(chain);

			// If we made it here, then we're validated.
			return true;
		}
		catch (Exception ex) {
			// If we go into an exception, then it wasn't validated. Just return false.
			return false;
		}
	}

	/**
	* Validate the client chain and throw an exception if the client is not trusted.
	* @param chain The client chain received from the connection.
	* @param authType The authentication type of the connection.
	* @throws CertificateException If the certificates cannot be validated.
	*/
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// Assure that the end certificate in the chain is allowed.
		this.checkExtendedKeyUsage(chain, iaik.x509.extensions.ExtendedKeyUsage.clientAuth, iaik.x509.extensions.netscape.NetscapeCertType.SSL_CLIENT);

		try {
			this.validateChain(chain);
		}
		catch (Exception ex) {
			trace.trace("The client certificate chain is not Trusted: ", ex);
			throw new CertificateException("Certificate chain from client is not trusted: " + ex);
		}
	}

	/**
	* Validate the server chain and throw an exception if the server is not trusted.
	* @param chain The server chain received from the connection.
	* @param authType The authentication type of the connection.
	* @throws CertificateException If the certificates cannot be validated.
	*/
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

		// Assure that the end certificate in the chain is allowed.
		this.checkExtendedKeyUsage(chain, iaik.x509.extensions.ExtendedKeyUsage.serverAuth, iaik.x509.extensions.netscape.NetscapeCertType.SSL_SERVER);

		try {
			this.validateChain(chain);
		}
		catch (com.solrator.toolkit.exceptions.CertificationException certExB) {
			trace.trace("The server certificate chain is not Trusted: ", certExB);
			throw new CertificateException("The server certificate chain is not Trusted: " + certExB.getMessage());
		}
	}

	/**
	* Validate the supplied certificate chain
	* @param chain the chain to perform the validation on
	* @throws CertificateException if the chain (or the certificates in it) cannot be validated
	* @throws CertificationException if a specific problem occurs while validating the chain
	*/
	private void validateChain(X509Certificate[] chain) throws CertificateException, CertificationException {

		// Convert the chain into X509Certificate objects to be used in this class
		iaik.x509.X509Certificate[] iChain = iaik.utils.Util.convertCertificateChain(chain);

		if (trace.isFinestTraceEnabled()) {
			trace.trace("Checking if the following certs are in the TrustManager:", TraceLevel.FINEST);
			for (int i = 0; i < iChain.length; i++) {
				trace.trace(iChain[i].toString(), TraceLevel.FINEST);
			}
		}

		// First check if the end certificate of the chain is one of the trusted certificates
		if (chain.length > 0) {
			if (this.containsCertificate(chain[0], this.trustedCerts)) {
				return;
			}
		}

		// No luck, fall back to full validation if a certificate store was built
		if (certStore != null) {
			trace.trace("None of the certificates were in the TrustManager, full validation will now be attempted...");

			// Add all the certificates to the graph
			for (int i = 0; i < iChain.length; i++) {
				CertificateGraph.Graph().addCertificate(iChain[i]);
			}

			// Now do validation, one by one with IAIK.
			for (int i = 0; i < iChain.length; i++) {

				// Validate the certificate
				certStore.validate(iChain[i]);
			}

			// Someone has to be able to validate all of these certificates before we get here
			trace.trace("Chain is Trusted");
		}
		else {
			// There is no certificate store to do validation. Throw exception
			throw new CertificationException("The server certificate chain is not Trusted");
		}
	}

	/**
	* Return true if the supplied X509Certificate is contained in the Array.
	* @param cert The certificate searched for
	* @param chain The certificates to search in
	* @return true if the certificate is in the array
	*/
	private boolean containsCertificate(X509Certificate cert, X509Certificate[] chain) {

		// Simply check if we have the certificate in our array.
		for (int i = 0; i < chain.length; i++) {
			if (cert.equals(chain[i])) {

				// It's in the array. 
				return true;
			}
		}

		// Otherwise return false.
		return false;
	}

	/**
	* Checks for a certain usage, or type of certificate. This is done by accessing the ExtendedKeyUsage and the NetscapeCertTypes
	* extensions in the end user certificate. This method accepts a certificate chain, but accesses only the first one.
	* @param chain The X509Certificate array for the chain that is being examined.
	* @param ekuOID The key usage to be checked against the extended key usage extension
	* @param cType The Netscape Certificate Type, to be checked against the Netscape Certificate Type extension.
	* @throws CertificateException if the end user certificate does not contain at least one of the key usages specified.
	*/
	private void checkExtendedKeyUsage(X509Certificate[] chain, iaik.asn1.ObjectID ekuOID, int cType) throws CertificateException {

		Exception eku = null;

		iaik.x509.X509Certificate[] iaikChain = iaik.utils.Util.convertCertificateChain(chain);

		if (iaikChain == null) {
			throw new CertificateException("The Certificates do not form a valid chain");
		}

		trace.trace("Checking for Server Authenticatin OID 1.3.6.1.5.5.7.3.1 in ExtendedKeyUsage: ");

		try {
			iaik.x509.extensions.ExtendedKeyUsage extKeyUsage = ((iaik.x509.extensions.ExtendedKeyUsage) iaikChain[0].getExtension(iaik.x509.extensions.ExtendedKeyUsage.oid));

			if (null != extKeyUsage) {
				iaik.asn1.ObjectID[] keys = extKeyUsage.getKeyPurposeIDs();
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].equals(ekuOID)) {
						trace.trace("Found Server Authentication OID Key Usage: " + ekuOID);
						return;
					}
				}
			}
		}
		catch (iaik.x509.X509ExtensionInitException xeix) {
			trace.trace("Unable to extract Server Authenticatin OID 1.3.6.1.5.5.7.3.1 ExtendedKeyUsage from the certificate: " + xeix.getMessage(), xeix, TraceLevel.BASIC);
			eku = xeix;
		}
		trace.trace("Server Authenticatin OID 1.3.6.1.5.5.7.3.1 not found in certificate: ", TraceLevel.BASIC);

		// If we get here, then try the Netscape Cert Type
		try {

			// First we need to check if we have a CertificateType V3Extension
			trace.trace("Checking for Netscape Certificate Type OID 2.16.840.1.113730.1.1 V3Extension ");
			iaik.x509.extensions.netscape.NetscapeCertType type = (iaik.x509.extensions.netscape.NetscapeCertType) iaikChain[0].getExtension(iaik.x509.extensions.netscape.NetscapeCertType.oid);

			if ((null != type) && ((type.getCertType() & cType) == cType)) {
				trace.trace("Found Netscape Certificate Type Usage for SSL_Server: " + cType);
				return;
			}
			trace.trace("Netscape Certificate Type Usage not found in certificate");
		}
		catch (iaik.x509.X509ExtensionInitException xeix2) {
			trace.trace("Exception thrown when searching for Netscape Certificate Type: " + xeix2.getMessage());
			if (eku != null) {
				CertificateException ce = new CertificateException("Exception thrown when searching for Netscape Certificate Type: " + xeix2.getMessage() + eku.getMessage());
				throw ce;
			}
			eku = xeix2;
		}

		if (eku != null) {
			throw new CertificateException("Server Authentication OID and Netscape Certificate Type not found in certificate: " + eku.getMessage());
		}

		throw new CertificateException("Server Authentication OID and Netscape Certificate Type not found in certificate");
	}

}
