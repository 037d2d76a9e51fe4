package com.solrator.toolkit.x509.directory;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CertificateGraph;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.asn1.ObjectID;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * CertChainTrustManager is a simple implementation of the javax.net.ssl.X509TrustManager
 * interface, which allows a client to validate certificates to a given list of acceptable root
 * certificates.  If none of the input certificates is an acceptable root, the chain is validated
 * with the certificate store built from the roots.
 * 
 */
class CertChainTrustManager implements X509TrustManager {
	
	private CollectionCS certificateStore = null;
	private X509Certificate[] acceptedIssuers = null;	

	/* Each class has a com.solrator.toolkit.tracing.TraceLog object */
	private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.directory.LDAPSTrustManager", "LDAPSTrustManager");

	/**
	 * Generate a certificate chain validation store which is capable of validating to the given list
	 * of root certificates, without an LDAP interface or client settings
	 * 
	 * @param trustedRoots an array of certificates
	 */
	CertChainTrustManager(X509Certificate[] trustedRoots) {
		this(trustedRoots, null, null);
	}
	
	/**
	 * Generate a certificate chain validation store which is capable of validating to the given list
	 * of root certificates
	 * 
	 * @param trustedRoots an array of certificates
	 * @param ldap LDAP interface passed to the CertVerifier
	 * @param settings associated configuration settings passed to the CertVerifier
	 */
	CertChainTrustManager(X509Certificate[] trustedRoots, LdapDirectory ldap, ClientSettings settings) {
		
		try {
			// convert the certs to IAIK cert objects and build the certificate store with a CertVerifier
			iaik.x509.X509Certificate[] iaikTrustedRoots = Util.convertCertificateChain(trustedRoots);
			certificateStore = new CertVerifier(iaikTrustedRoots, ldap, settings).getCertificateStore();
			
		} catch (CertificationRootException e) {
			traceLog.trace("No Root certificates found.  No validation to a trusted root can be performed.");
			certificateStore = null;

		} catch (CertificateException e) {
			traceLog.trace("Problem encountered when converting certificates.  No validation to a trusted root can be performed.");
			certificateStore = null;

		}
		
		// always use the input roots as the returned issuers, even if we fail to create the certificate store
		 this.acceptedIssuers = trustedRoots;
	}
	
	/* @see javax.net.ssl.X509TrustManager#getAcceptedIssuers() */
	public X509Certificate[] getAcceptedIssuers() {
		return this.acceptedIssuers;
	}
	
	public boolean isClientTrusted(X509Certificate[] c){
		try{
			validateChain(c);
		}catch(Exception ce){
			return false;
		}
		return true;
	}
	
	public boolean isServerTrusted(X509Certificate[] c){
		try{
			validateChain(c);
		}catch(Exception ce){
			return false;
		}
		return true;
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 * 
	 * Search for the Client Authentication OID or Netscape Certificate Type SSL client and validate
	 * client's chain
	 */
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		checkExtendedKeyUsage(chain, ExtendedKeyUsage.clientAuth, NetscapeCertType.SSL_CLIENT);

		
		try {
			this.validateChain(chain);
		} catch (Exception e) {
			throw new CertificateException("Certificate chain from client is not trusted: " + e);
		}
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 * 
	 * Search for the Server Authentication OID or the Netscape Certificate Type SSL server and validate the server's
	 * chain.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		
		checkExtendedKeyUsage(chain, ExtendedKeyUsage.serverAuth, NetscapeCertType.SSL_SERVER);
		

		try {
			this.validateChain(chain);
		} catch (CertificationException e) {
			throw new CertificateException("The server certificate chain is not Trusted: " + e.getMessage());
		}
	}

    /**
     * Validate the certificate chain which is presented to us, using CollectionCS.
     */
    private void validateChain(X509Certificate[] chain) throws CertificateException, CertificationException {
    	
        iaik.x509.X509Certificate[] iaikChain = Util.convertCertificateChain(chain);
    	if(traceLog.isFinestTraceEnabled()){
    		traceLog.trace("Checking if the following certs are in the TrustManager:", TraceLevel.FINEST);
    		for(int i = 0; i < iaikChain.length; i++){
    			traceLog.trace(iaikChain[i].toString(), TraceLevel.FINEST);
    		}
    	}
    	
    	//Check for certs markers in trust manager
    	if(containsTrustedCertificate(new X509Certificate[]{chain[0]}, acceptedIssuers)){
    		return;
    	}else if(certificateStore != null){
    		traceLog.trace("None of the certificates were in the TrustManager, full validation will now be attempted...");
    	} else{
    		throw new CertificationException("The server certificate chain is not Trusted");
    	}
        // Add the chain to the certificate store
    	for(int i = 0; i < iaikChain.length; i++){
    		CertificateGraph.Graph().addCertificate(iaikChain[i]);
    	}

        // Now attempt to perform validation with the chain
        for(int i = 0; i < iaikChain.length; i++){
           certificateStore.validate(iaikChain[i]);
        }
        traceLog.trace("Chain is Trusted");
    }
    
    private boolean containsTrustedCertificate(X509Certificate[] candidates, X509Certificate[] trusted){
        for (int i=0; i<candidates.length; i++) {
        	for(int j = 0; j < trusted.length; j++){
        		if(candidates[i].equals(trusted[j])){
        			return true;
        		}
        	}
        }
    	return false;
    }

	/**
	 * Checks that the end certificate of the chain carries the given extended key usage
	 * purposeId or the given Netscape certificate type.
	 */
	private void checkExtendedKeyUsage(X509Certificate[] chain, ObjectID purposeId, int certType) throws CertificateException{
		Exception pce = null;
        iaik.x509.X509Certificate iaikChain[] = Util.convertCertificateChain(chain);
		iaikChain = Util.arrangeCertificateChain(iaikChain, false);
    	if (iaikChain == null) {
    		throw new CertificateException("The Certificates do not form a valid chain");
    	}
    	traceLog.trace("Checking for Server Authenticatin OID 1.3.6.1.5.5.7.3.1 in ExtendedKeyUsage: ");
		//Check certificate first for ExtendedKeyUsage Extension.
		try{ 
			ExtendedKeyUsage e = (ExtendedKeyUsage)iaikChain[0].getExtension(ExtendedKeyUsage.oid);
			if(e != null){
				ObjectID pids[] = e.getKeyPurposeIDs();
				for(int j = 0; j < pids.length; j++){
					if(pids[j].equals(purposeId)){
						traceLog.trace("Found Server Authentication OID Key Usage: " + purposeId);
						return;
					}
            	}
			}
		}catch(X509ExtensionInitException e){
			traceLog.trace("Unable to extract Server Authenticatin OID 1.3.6.1.5.5.7.3.1 ExtendedKeyUsage from the certificate: " + e.getMessage(), e, TraceLevel.BASIC);
			pce = e;
		}
		//Could not find the extension in certificate:
		traceLog.trace("Server Authenticatin OID 1.3.6.1.5.5.7.3.1 not found in certificate: ", TraceLevel.BASIC);
		try{
			//Fall back to the Netscape Certificate Type extension.
			traceLog.trace("Checking for Netscape Certificate Type OID 2.16.840.1.113730.1.1 V3Extension ");
			NetscapeCertType ns = (NetscapeCertType) iaikChain[0].getExtension(NetscapeCertType.oid);
			if(ns!=null && certType == (ns.getCertType()&certType)){
				traceLog.trace("Found Netscape Certificate Type Usage for SSL_Server: " + certType);
				return;
			}else{
				traceLog.trace("Netscape Certificate Type Usage not found in certificate");
			}
		}catch(X509ExtensionInitException e){
			String message = "Exception thrown when searching for Netscape Certificate Type: ";
			traceLog.trace(message + e.getMessage());
			if(pce != null){
				throw new CertificateException(message + e.getMessage() + pce.getMessage());
			}
			pce = e;
		}
		//Did not find this extension definition in the certificate
		String message = "Server Authentication OID and Netscape Certificate Type not found in certificate";
		if(pce != null){
			throw new CertificateException(message + ": " + pce.getMessage());
		}
		throw new CertificateException(message);
	}/* end method checkExtendedKeyUsage */
}
