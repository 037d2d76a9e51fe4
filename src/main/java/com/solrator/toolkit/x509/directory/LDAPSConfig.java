/*
 * Holds the LDAPS settings of one directory connection: an SSL flag, a referral flag, the name of
 * the SSL socket factory class and a local list of trusted certificates. Each certificate added to
 * or removed from the list is also passed to the trust store returned by
 * LDAPSTrustStoreSingleton's static getter. Turning SSL on or off also calls the linked directory
 * when one is set.
 */
package com.solrator.toolkit.x509.directory;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLSocketFactory;

/**
 * LDAPS settings of a directory connection, including the list of trusted certificates.
 */
public class LDAPSConfig {
	private boolean sslEnabled = false;
	private boolean allowLDAPSReferrals = true;
	private ArrayList trustCerts = new ArrayList();
	/**
	 * Default factory class name, kept until setSSLSocketFactory accepts a different one.
	 */
	private String sslSocketFactoryClass = "com.solrator.toolkit.x509.directory.EntrustSSLSocketFactory";

	/**
	 * Null until assigned; setSSLEnabled only calls it when it is non-null.
	 */
	JNDIDirectory directory = null;

	public LDAPSConfig() {
	}

	public LDAPSConfig(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
		if (directory != null) {
			// The URL returned here is not kept.
			directory.getURL();
		}
	}

	public boolean getSSLEnabled() {
		return sslEnabled;
	}

	public void addTrustCerts(X509Certificate[] trustCerts) {
		// A null array leaves the local list unchanged but is still passed on to the shared trust
		// store below.
		if (trustCerts == null) {
			// continue to LDAPSTrustStoreSingleton add method
		} else {
			for (int i = 0; i < trustCerts.length; i++) {
				// contains uses equals, so duplicates are skipped; adding [A, A] stores A once.
				if (!this.trustCerts.contains(trustCerts[i])) {
					this.trustCerts.add(trustCerts[i]);
				}
			}
		}
		LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().addCertificates(trustCerts);
	}

	public void removeTrustCert(X509Certificate trustCert) {
		trustCerts.remove(trustCert);
		LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton().removeCertificate(trustCert);
	}

	public X509Certificate[] getTrustCerts() {
		// toArray fills a new array, so changes to the result do not touch the stored list.
		return (X509Certificate[]) trustCerts.toArray(new X509Certificate[0]);
	}

	public LDAPSTrustStoreSingleton getTrustStoreSingleton() {
		return LDAPSTrustStoreSingleton.getLDAPSTrustStoreSingleton();
	}

	public JNDIDirectory getJNDIDirectory() {
		return directory;
	}

	public void setAllowLDAPSReferrals(boolean allowLDAPSReferrals) {
		this.allowLDAPSReferrals = allowLDAPSReferrals;
	}

	public boolean getAllowLDAPSReferrals() {
		return allowLDAPSReferrals;
	}

	/**
	 * A null name is ignored. A name that cannot be loaded throws ClassNotFoundException. A class
	 * that is not an SSLSocketFactory is silently rejected, and the previous value stays.
	 */
	public void setSSLSocketFactory(String sslSocketFactoryClassName) throws ClassNotFoundException {
		if (sslSocketFactoryClassName != null) {
			Class test = Class.forName(sslSocketFactoryClassName);
			if (SSLSocketFactory.class.isAssignableFrom(test)) {
				sslSocketFactoryClass = sslSocketFactoryClassName;
			}
		}
	}

	public String getSSLSocketFactory() {
		return sslSocketFactoryClass;
	}
}
