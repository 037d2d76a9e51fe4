package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
* A Singleton class that accepts a set of X509Certificates and makes them available to the LDAPSTrustManager instances
*/
public class LDAPSTrustStoreSingleton {

	/**
	* Tracing.
	*/
	static final TraceLog trace = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.LDAPSTrustStoreSingleton",
			"LDAPSTrustStoreSingleton");

	/**
	* The Instance that will be available to all LDAPSTrustManagers.
	*/
	private static LDAPSTrustStoreSingleton instance = new LDAPSTrustStoreSingleton();

	/**
	* The internal storage for certificates added via the Singleton Interface.
	*/
	private ArrayList certificates = new ArrayList();

	/**
	* Add the supplied X509Certificate to the trust store.
	* @param cert The certificate to add to the store.
	* @return True if the certificates were successfully added, false if not (cert is null or the certificate already exists in the store).
	*/
	public synchronized boolean addCertificate(X509Certificate cert) {
		if (cert == null) {
			return (false);
		}
		else if (this.certificates.contains(cert)) {
			return (false);
		}
		else {
			return (this.certificates.add(cert));
		}
	}

	/**
	* Remove the supplied X509Certificate from the trust store.
	* @param cert The certificate to remove from the store.
	* @return True if the certificates were successfully removed, false if not (cert is null or the certificate was not in the store).
	*/
	public synchronized boolean removeCertificate(X509Certificate cert) {
		if (cert == null) {
			return (false);
		}
		else {
			return (this.certificates.remove(cert));
		}
	}

	/**
	* Add the supplied X509Certificate array to the trust store.
	* @param certs The certificates to add to the store.
	*/
	public synchronized void addCertificates(X509Certificate[] certs) {

		// Simply loop thru the array and add the elements one by one (this will ensure no duplicates)
		// Note the addCertificate method also ensures null entries are gracefully handled.
		if (certs == null) {
			return;
		}

		for (int i = 0; i < certs.length; i++) {
			this.addCertificate(certs[i]);
		}
	}

	/**
	* Return a reference to the Singleton instance of this object
	* @return The Singleton instance of this class.
	*/
	public static LDAPSTrustStoreSingleton getLDAPSTrustStoreSingleton() {
		return LDAPSTrustStoreSingleton.instance;
	}

	/**
	* Return the X509CertificateArray that stores the trusted certificates.
	* @return An X509Certificate[] containing all the certs added to the trust store through one of the addCertificates methods.
	*/
	public synchronized X509Certificate[] getLDAPSTrustStoreCerts() {
		return (X509Certificate[]) (this.certificates.toArray(new X509Certificate[0]));
	}

	/**
	* Clear out all trust certs.
	*/
	public synchronized void clearTrustStore() {
		this.certificates.clear();
	}

}
