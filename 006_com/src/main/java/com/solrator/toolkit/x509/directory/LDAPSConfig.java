package com.solrator.toolkit.x509.directory;

import java.security.cert.X509Certificate;

/**
* 
* Confguration class for LDAPS Settings controls
*/
public class LDAPSConfig {

	/**
	* SSL is disabled by default.
	*/
	private boolean sslEnabled;

	/**
	* Referrals from the server will be followed by default.
	*/
	private boolean allowLDAPSReferrals;

	/**
	* Stores the key/certs to be used during SSL negotiations.
	*/
	private java.util.ArrayList trustCerts;

	/**
	* The string name of the class used for the SSL Socket Factory.
	*/
	private String sslSocketFactoryName;

	/**
	* A reference pointer to the JNDI directory being used.
	*/
	JNDIDirectory directory;

	public LDAPSConfig() {
		this.sslEnabled = false;
		this.allowLDAPSReferrals = true;
		this.trustCerts = new java.util.ArrayList();
		this.sslSocketFactoryName = "com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory";
		this.directory = null;
	}

	public LDAPSConfig(boolean enable) {
		this();
		this.sslEnabled = enable;
	}

	/**
	* Set the SSL Enabled flag of the configuration
	*/
	public void setSSLEnabled(boolean enable) {
		this.sslEnabled = enable;
		if (directory != null) {
			directory.getURL();
		}
	}

	/**
	* Return true if ssl is Enabled.
	*/
	public boolean getSSLEnabled() {
		return this.sslEnabled;
	}

	/**
	* Add an array of X509Certificate to the TrustStore for this settings instance. A certificate that already exists in the
	* trusted CAs will not be added and no exception will be thrown.
	* @param certs The certs to add to the TrustStore.
	*/
	public void addTrustCerts(X509Certificate[] certs) {

		// Add the certs to the internal array list
		if (certs != null) {
			for (int i = 0; i < certs.length; i++) {
				if (!this.trustCerts.contains(certs[i])) {
					this.trustCerts.add(certs[i]);
				}
			}
		}

		// Add the certificates to the LDAPS trust store singleton. Note that that this method will accommodate null gracefully.
		LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().addCertificates(certs);
	}

	/**
	* Remove an X509Certificate from the TrustStore for this settings instance.
	* @param trustcert The cert to remove from the TrustStore.
	*/
	public void removeTrustCert(X509Certificate trustcert) {
		this.trustCerts.remove(trustcert);
		LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().removeCertificate(trustcert);
	}

	/**
	* Return the internal X509Certificate array.
	*/
	public X509Certificate[] getTrustCerts() {
		return (X509Certificate[]) (trustCerts.toArray(new X509Certificate[0]));
	}

	/**
	* Return a reference to the internal LDAPSTrustStoreSingleton
	*/
	public LDAPSTrustStoreSingleton getTrustStoreSingleton() {
		return LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton();
	}

	/**
	* Return a reference to the internal JNDIDirectory
	*/
	public JNDIDirectory getJNDIDirectory() {
		return this.directory;
	}

	public void setAllowLDAPSReferrals(boolean refs) {
		this.allowLDAPSReferrals = refs;
	}

	public boolean getAllowLDAPSReferrals() {
		return this.allowLDAPSReferrals;
	}

	/**
	* Sets the SSL Socket Factory to be used for this connection.
	* @param sslsname The full package name of the desired SSL Socket Factory
	* @throws ClassNotFoundException
	*/
	public void setSSLSocketFactory(String sslsname) throws ClassNotFoundException {

		// Only allow classes of type javax.net.ssl.SSLSocketFactory to be set.
		if (null != sslsname) {
			if (socketFactoryClass == null) {
				socketFactoryClass = loadClass("javax.net.ssl.SSLSocketFactory");
			}

			if (socketFactoryClass.isAssignableFrom(Class.forName(sslsname))) {
				this.sslSocketFactoryName = sslsname;
			}

		}

	}

	/**
	* Return the SSL Socket Factory to be used for this connection.
	* @return The full package name of the desired SSL Socket Factory.
	*/
	public String getSSLSocketFactory() {
		return sslSocketFactoryName;
	}

	static Class socketFactoryClass;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
