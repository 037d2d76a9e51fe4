package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * An in-memory graph of certificates, indexed by subject and issuer name,
 * linking each certificate to its issuer certificates.
 */
public class CertificateGraph extends CertificateStore {
    private static TraceLog log =
	TraceLogFactory.getInstance().
	getTraceLogInstance("com.solrator.toolkit.x509.certstore.CertificateGraph",
			    "CertificateGraph");
    /**
     * The constructor is private, so Graph() returns this one shared graph.
     */
    private static CertificateGraph instance = new CertificateGraph();
    private Hashtable nodes;
    private Hashtable bySubject;
    private Hashtable byIssuer;


    /**
     * Method to find any certificates matching a given Principal. The matching
     * certificates are returned in a certificate set.
     *
     * @param principal The Principal to search for
     * @return A certificateSet of the certificates matching the given Principal.
     */
    @Override
    public synchronized CertificateSet findCerts(Principal principal){
	// The principal is used directly as the key, so it matches only when it equals a stored
	// subject Name.
	CertificateSet certs = (CertificateSet)bySubject.get(principal);
	if(certs == null)
	    return null;
	
	// Return a copy so callers cannot modify the stored set.
	return new CertificateSet(certs);
    }

    /**
     * Method to find any certificates matching a given GeneralName. The matching
     * certificates are returned in a certificate set.
     *
     * @param gname The GeneralName to search for
     * @return A certificateSet of the certificates matching the given GeneralName.
     */
    @Override
    public CertificateSet findCerts(GeneralName gname) throws CertificationException{
	// Only a directory name is looked up, by the Name it holds.
	if(gname.getType() != GeneralName.directoryName)
	    return null;
	return findCerts((Principal)gname.getName());
    }

    public synchronized boolean addCertificate(X509Certificate cert){
    	if(cert == null)return(false);
	    return(insertCertificate(cert, false));
    }

    public synchronized void removeCertificate(X509Certificate cert){
	if(cert == null)
	    return;
	unlinkCertificate(cert, false);
    }

    public static CertificateGraph Graph(){
	return instance;
    }

    public synchronized void clear(){
	nodes.clear();
	nodes = new Hashtable(89, 0.75f);
	bySubject.clear();
	bySubject = new Hashtable(89, 0.75f);
	byIssuer.clear();
	byIssuer = new Hashtable(89, 0.75f);
    }

    private CertificateGraph(){
	nodes = new Hashtable(89);
	bySubject = new Hashtable(89);
	byIssuer = new Hashtable(89);
    }

    synchronized boolean insertCertificate(X509Certificate cert, boolean forcePermanence){
	Date now = new Date();

	// Expired certificates are never stored.
	if(cert.getNotAfter().before(now))
	    return false;

	// A certificate already present is not added again. With forcePermanence it gains one
	// reference and true is returned; otherwise false is returned.
	CertificateNode matchingCertNode = (CertificateNode)nodes.get(cert);
	if(matchingCertNode != null){
	    if(forcePermanence){
		matchingCertNode.addReference();
		return true;
	    }
	    return false;
	}

	Name issuerDN = cert.getIssuerDN_2();
	CertificateSet oldCerts =
	    (CertificateSet)byIssuer.get(issuerDN);

	if(oldCerts != null){
	    BigInteger serial = cert.getSerialNumber();
	    for(Enumeration e = oldCerts.elements(); e.hasMoreElements();){
		X509Certificate oldCert = (X509Certificate)e.nextElement();
		// Issuer name plus serial number counts as the same certificate, even when the encoding
		// differs.
		if(oldCert.getSerialNumber().equals(serial)){
		    if(forcePermanence){
		    	((CertificateNode)nodes.get(oldCert)).addReference();
			return true;
		    }
		    return false;
		}
	    }
	}
	
	if(log.isFineTraceEnabled())
	    log.trace(Thread.currentThread().getName() + 
		" -- addCertificate starting: " +
               cert.getIssuerDN_2().toString() + " " +
               cert.getSubjectDN_2().toString() + " " +
               cert.getSerialNumber().toString(), TraceLevel.FINE);
	
	// This is reached only when a new node is about to be added.
	GraphTracker.graphChanged();

	CertificateNode newCertNode = new CertificateNode(cert);
	if(forcePermanence)
		newCertNode.addReference();
	nodes.put(cert, newCertNode);

	//Update the byIssuer certificate store
	if(oldCerts == null){
	    X509Certificate[] tmp = { cert };
	    CertificateSet newCerts = new CertificateSet(tmp);
	    byIssuer.put(issuerDN, newCerts);
	}else{
	    oldCerts.addElement(cert);
	}
	
	//Update the bySubject certificate store

	Name subjectDN = cert.getSubjectDN_2();
	CertificateSet usedbys =
	    (CertificateSet)bySubject.get(subjectDN);
	if(usedbys == null){
	    X509Certificate[] tmp = { cert };
	    CertificateSet newCerts = new CertificateSet(tmp);
	    bySubject.put(subjectDN, newCerts);
	}else{
	    usedbys.addElement(cert);
	}
	
	//Update the links for this cert
	//  find certs where this certificate is the issuer and link them
	CertificateSet oldCertsUsedBy = 
	    (CertificateSet)byIssuer.get(subjectDN);
	// Links go both ways. Certificates issued by this subject gain the new node as an issuer, and
	// the new node gains every certificate whose subject is its issuer. A self-issued certificate
	// turns up in both lookups, so it is passed to addIssuer as its own issuer.
	if(oldCertsUsedBy != null){
	    for(Enumeration e = oldCertsUsedBy.elements(); e.hasMoreElements();){
		CertificateNode usedby = getNode((X509Certificate)e.nextElement());
		usedby.addIssuer(newCertNode);
	    }
	}
	//  find certs where this is the subject and link them
	oldCertsUsedBy = 
	    (CertificateSet)bySubject.get(issuerDN);
	if(oldCertsUsedBy != null){
	    for(Enumeration e = oldCertsUsedBy.elements(); e.hasMoreElements();){
		CertificateNode issuer = getNode((X509Certificate)e.nextElement());
		newCertNode.addIssuer(issuer);
	    }
	}
	
	log.trace(" -- finished.", TraceLevel.FINE);
	
	return true;
    }

    /**
     * With forcePermanence one reference is dropped first. A node that still has references stays
     * linked, so removeCertificate cannot evict a certificate that was inserted with
     * forcePermanence.
     */
    synchronized void unlinkCertificate(X509Certificate cert, boolean forcePermanence){
	CertificateNode node = (CertificateNode)nodes.get(cert);
	if(node == null)
	    return;
	
	if(forcePermanence)
	    node.removeReference();

	//can't unlink while the cert is referenced
	if(node.referenceCount > 0)
	    return;

	nodes.remove(cert);
	Name issuerDN = cert.getIssuerDN_2();
	CertificateSet oldcerts = 
	    (CertificateSet)byIssuer.get(issuerDN);
	if(oldcerts != null){
	    oldcerts.removeElement(cert);
	    // Empty sets are dropped from the index, so a lookup for a name with no certificates gets
	    // null rather than an empty set.
	    if(oldcerts.size() == 0){
		byIssuer.remove(issuerDN);
	    }
	}

	Name subjectDN = cert.getSubjectDN_2();
	CertificateSet oldcertUsedBy = 
	    (CertificateSet)bySubject.get(subjectDN);
	if (oldcertUsedBy != null){
	    oldcertUsedBy.removeElement(cert);
	    if(oldcertUsedBy.size() == 0){
		bySubject.remove(subjectDN); 
	    }
	}

	node.unlink();
    }

    public synchronized int getTotalNumberOfCertificates(){
	return nodes.size();
    }

    public synchronized X509Certificate[] getCertificates(){
	X509Certificate[] tmp = new X509Certificate[nodes.size()];
	int n = 0;
	for(Enumeration e = nodes.elements(); e.hasMoreElements();){
	    CertificateNode node = (CertificateNode)e.nextElement();
	    tmp[n++] = node.certificate;
	}

	return tmp;
    }

    synchronized CertificateNode getNode(X509Certificate cert){
	return (CertificateNode)nodes.get(cert);	
    }

    synchronized List findIssuers(X509Certificate cert){
	CertificateSet matches = find(cert.getIssuerDN_2());
	// With no candidates an empty list is returned rather than null.
	if(matches == null)
	    return new ArrayList(0);

	List list = new ArrayList(matches.size());
	X509Certificate match = null;
	Enumeration e = matches.elements();
	
	log.trace("Looking up issuer certificates in certificate graph for the following target certificate", TraceLevel.FINE);
	if(log.isFineTraceEnabled()){
	    log.trace("  Target Certificate: " +
		    CertificateNode.describe(cert), TraceLevel.FINE);
	}
	while(e.hasMoreElements()){
	    match = (X509Certificate)e.nextElement();
	    // Matching by issuer name only yields candidates. Each one is kept only if isIssuer
	    // accepts it against the target.
	    if(!X509Certificate.isIssuer(match, cert))
		continue;
	    list.add(instance.getNode(match));
	    if(log.isFineTraceEnabled()){
		log.trace("  Issuer Certificate: " + 
			CertificateNode.describe(match), TraceLevel.FINE);
	    }
	}
	if(list.isEmpty()){
	    log.trace("  0 issuer certificates found", TraceLevel.FINE);
	}
	return list;
    }
}
