/*
 * Decides whether peers on a directory TLS connection are trusted by passing checks to a
 * CertChainTrustManager built from root certificates. The no-argument constructor selects
 * anonymous mode. The other constructors leave anonymousSSL false and set a delegate. In anonymous
 * mode the client and server checks only log a warning and accept every chain. setAnonymousSSL can
 * switch modes after construction. If anonymous mode is turned off on an instance that has no
 * delegate, every check throws CertificateException.
 */
package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.x509.X509Certificate;

import java.security.cert.CertificateException;
import java.util.HashSet;

import javax.net.ssl.X509TrustManager;

public class LDAPSTrustManager implements X509TrustManager {

	private X509TrustManager delegate;
	private boolean anonymousSSL;

	/* Each class has a com.solrator.toolkit.tracing.TraceLog object */
	private static TraceLog traceLog = TraceLogFactory.getInstance()
			.getTraceLogInstance("com.solrator.toolkit.x509.directory.LDAPSTrustManager", "LDAPSTrustManager");

	/**
	 * No delegate is created, so getAcceptedIssuers returns an empty array.
	 */
	public LDAPSTrustManager(){
		this.anonymousSSL = true;
	}

	public LDAPSTrustManager(KeyAndCertContainer kacc) throws UserNotLoggedInException, UserFatalException, CertificationRootException, CertificateException
	{
		if (kacc == null) {
			throw new IllegalArgumentException("An Entrust key/certificate container is required (cannot be null)");
		}
		
		// use the CollectionCS if it exists
		CollectionCS certStore = kacc.getCertificateStore();
		// If the container has a certificate store, its roots of trust are the only roots used.
		// The container's own certificates are then ignored.
		if (certStore != null) {
			this.delegate = new CertChainTrustManager(certStore.getRootsOfTrust());
			return;
		}
		
		// otherwise, use the cert chain, the encryption cert and the verification cert as roots
		X509Certificate[] caCerts = kacc.getCaCertificateChain();
		X509Certificate verificationCert = kacc.getVerificationCertificate();
		X509Certificate encryptionCert = kacc.getEncryptionCertificate();
		
		// The constructor fails only when all three sources are null. An empty CA array with no
		// end-entity certificates still passes this check and yields a delegate with no roots.
		if (caCerts == null && verificationCert == null && encryptionCert == null) {
			throw new IllegalArgumentException("The KeyAndCertContainer does not contain any certificates that can be used for validation.");
		}
		
		// use a set so that duplicates are dropped
		HashSet certSet = new HashSet();
		
		// A certificate found in more than one source is added once, because the set compares
		// certificates with equals.
		if (caCerts != null) {
		    for (int i = 0; i < caCerts.length; i++) {
			    certSet.add(caCerts[i]);
		    }
		}
		
		if (encryptionCert != null) {
			certSet.add(encryptionCert);
		}
		
		if (verificationCert != null) {
			certSet.add (verificationCert);
		}
		
		this.delegate = new CertChainTrustManager(
			(java.security.cert.X509Certificate[]) certSet.toArray(new java.security.cert.X509Certificate[0]));
	}
	
	public LDAPSTrustManager(java.security.cert.X509Certificate[] trustCerts) {
		this.delegate = new CertChainTrustManager(trustCerts);
	}
	
	/* @see javax.net.ssl.X509TrustManager#getAcceptedIssuers() */
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		// An empty array is returned rather than null when no delegate exists.
		if (this.delegate == null) {
			return new java.security.cert.X509Certificate[0];
		}
		return this.delegate.getAcceptedIssuers();
	}

	/* @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String) */
	public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
		// The null check matters only when an anonymous instance is switched to validating.
		if(!anonymousSSL){
			if (this.delegate == null) {
				throw new CertificateException("No trusted certificates are configured; client chain cannot be validated");
			}
			delegate.checkClientTrusted(chain, authType);
		}else{
			traceLog.trace("Warning:  Anonymous SSL is being used, client chain will not be validated!");
		}
	}

	/* @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String) */
	public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
		if(!anonymousSSL){
			if (this.delegate == null) {
				throw new CertificateException("No trusted certificates are configured; server chain cannot be validated");
			}
			delegate.checkServerTrusted(chain, authType);
		}else{
			traceLog.trace("Warning:  Anonymous SSL is being used, server chain will not be validated!");
		}
	}
	
	/**
	 * Sets whether anonymous SSL is used, in which case chains are not validated
	 */
	public void setAnonymousSSL(boolean enable){
		// The flag is read on each check call, so a change affects later handshakes only.
		anonymousSSL = enable;
	}

}
