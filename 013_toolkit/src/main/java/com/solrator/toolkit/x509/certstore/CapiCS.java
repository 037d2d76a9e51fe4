package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.capi.CertContext;
import com.solrator.toolkit.capi.CertStore;
import com.solrator.toolkit.credentials.CapiCertFilter;
import com.solrator.toolkit.credentials.CapiIdentities;
import com.solrator.toolkit.credentials.CertIdentityCertFilter;
import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

import java.security.Principal;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A simple certificate retriever. Finds all certificates in a set of CAPI
 * certificate stores which match a principal.
 */
public class CapiCS extends CertificateStore {
    /** Trace Logging */
    static final TraceLog log = TraceLogFactory.getInstance()
	.getTraceLogInstance("com.solrator.toolkit.x509.certstore."
			     + "CapiCertificateStore", "CapiCertificateStore");

    /** The name of some CertStores to search.
     */
    private String[] storeNames = {"CA",};

    /**
     * The default constructor creates a <code>CapiCS</code> which
     * searches the "CA" CAPI certificate store.
     **/
    public CapiCS() {
    }

    /**
     * Creates a <code>CapiCS</code> which searches all stores in
     * the <code>storeNames</code> array.
     *
     * @param storeNames The names of all CAPI certificate stores to search
     *
     * @throws CapiException If <code>storeNames</code> is
     *                             <code>null</code> or of zero length.
     */
    public CapiCS(String[] storeNames) throws CapiException{
	if(storeNames == null || storeNames.length == 0)
	    throw new CapiException("At least one search store must be " +
				       "provided");

	// The array is kept as given. Null entries are skipped with a trace message when searching.
	this.storeNames = storeNames;
    }			     
    
    /**
     * Method to find any certificates matching a given Principal. The matching
     * certificates are returned in a certificate set.
     *
     * @param principal The Principal to search for
     * @return A certificate set containing the certificates matching the
     *         given Principal.
     */
    @Override
    public CertificateSet findCerts(Principal principal) 
	throws CertificationException{
	CertificateSet certs = null;

	try{
	    certs = new CertificateSet();
	}catch(ClassNotFoundException e){
	    throw new CertificationException("Could not create certificate " +
					     "set: " + e.getMessage());
	}
	
	try{
	    List contexts = enumerateContexts(new CertIdentityCertFilter(
				       principal));
	    X509Certificate cert = null;

	    Iterator itr = contexts.iterator();
	    while(itr.hasNext()){
		try{
		    // Certificates whose bytes cannot be parsed are skipped without notice, so the
		    // returned set may be empty.
		    cert = new X509Certificate(((CertContext)itr.next())
					       .getCertBytes());
		    certs.addElement(cert);
		}  catch(CertificateException e){
		}
	    }
	}catch(CapiException e){
	    log.trace("Could not find any Certificates in Capi: " 
		      + e.getMessage(), e);
	    // A CapiException from any store ends the whole search, and certificates already gathered
	    // from earlier stores are discarded.
	    throw new CertificationException("Could not find any Certificates " +
					     "in Capi: " + e.getMessage(), e);
	}

	return certs;
    }


    /**
     * Finds all certificates in a set of CAPI certificate stores which
     * are accepted by the given certificate filter.
     *
     * @param certFilter           The certificate filter to apply
     *
     * @return The certificates matching the filter in the CAPI certificate
     *           stores
     **/
    private List enumerateContexts(CapiCertFilter certFilter) 
	throws CapiException {
	List contexts = new LinkedList();
	CertStore store;
	CertContext lastContext;

	for(int i = 0;i < storeNames.length;i++){
	    // These are reset for each store so the finally block never closes a handle left over from
	    // an earlier store.
	    lastContext = null;
	    store = null;

	    // The finally block closes the last context only when an exception interrupts enumeration,
	    // because a finished loop leaves lastContext null. Contexts added to the list stay open
	    // and go back to the caller.
	    try{
		if(storeNames[i] == null){
		    log.trace("Could not open null Certificate store");
		    continue;
		}
	    
		store = CapiIdentities.getIdentityCertStore(storeNames[i]);

		if(store == null){
		    log.trace("Could not open CAPI certificate store with " +
			      "name '" + storeNames[i]);
		    continue;
		}

		// Each call is handed the previous context and returns the next one, or null once the
		// store is exhausted.
		while(null != (lastContext 
			       = store.enumCertificatesInStore(lastContext))){
		    if(certFilter != null){
			if(!certFilter.acceptCertificate(lastContext, store))
			    // This certificate does not match the filter
			    continue;
		    }

		    contexts.add(lastContext);
		}
	    }finally{
		if(lastContext != null)
		    lastContext.close();
		if(store != null)
		    store.close();
	    }
	}

	return contexts;
    }
}
