package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.Set;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* <b>CertificateGraph</b> provides access to the certificate
* store and indexes certificates by <i>subject</i> and <i>issuer</i>.
*/
     
public class CertificateGraph extends CertificateStore
{
    /**
     * The single shared graph, created in the static initializer and returned by Graph().
     */
    private static CertificateGraph instance;

    /**
     * Every certificate in nodes also appears in issuerIndex under its issuer name and in
     * subjectIndex under its subject name. removeEntry drops index sets once they become empty.
     */
    private Hashtable nodes;
    private Hashtable subjectIndex;
    private Hashtable issuerIndex;

    private static TraceLog traceLog =
        TraceLogFactory.getInstance().getTraceLogInstance(
            "com.solrator.toolkit.x509.certstore.Certificate.CertificateGraph",
            "CertificateGraph");

    /**
     * Key for a distinguished name, compared by its comparable string form.
     */
    class StringKey 
    {
        String comparableName;
        int hash;

        public int hashCode(){ return hash;}

        public boolean equals(Object o)
        {
            // Reference equality is valid only because the constructor interns comparableName.
            // Without intern, equal names would stop matching.
            return (o instanceof StringKey) &&
                (((StringKey)o).comparableName == comparableName);
        }

        StringKey(Name name)
        {
            comparableName = name.getComparableString().intern();
            hash = comparableName.hashCode();
        }

    }

    /**
     * Returns the nodes of the certificates that issued cert, or null if
     * no certificate is known for its issuer name.
     */

    synchronized Vector findIssuers(X509Certificate cert)
    {
        // Returns null when no certificate has cert's issuer name. Returns an empty Vector when
        // names match but none passes isIssuer.
        Vector result = new Vector();
        X509Certificate certs[] = null;
        CertificateSet certSet = null;
        Principal dn = cert.getIssuerDN();
        certSet = (CertificateSet) find(dn);
        if (certSet == null) {
            return null;
        }
        certs = certSet.getCertificates();
        // collect the nodes of all certificates that issued cert
        for (int i = 0; i < certs.length; i++) {
	    if (X509Certificate.isIssuer(certs[i], cert)) {
		X509Certificate c = certs[i];
                if (traceLog.isFinerTraceEnabled()) {
                    traceLog.trace("Found an issuer cert for: " + 
                                   CertificateNode.describe(cert), TraceLevel.FINER);
                }
		result.addElement(instance.getNode(c));
	    }
	}
        if (traceLog.isBasicTraceEnabled() && result.isEmpty()) {
            traceLog.trace("Found no issuer cert for: " + 
                           CertificateNode.describe(cert));
        }
        return result;
    }
    
    synchronized CertificateNode
    getNode(X509Certificate cert)
    {
        return (CertificateNode )nodes.get(new CertificateKey(cert));
    }
    
    /**
    * Get an iaik.x509.X509Certificate array of the certificates in the store.
    * @return iaik.x509.X509Certificate[] array of certificates in the store
    */
    
    public synchronized X509Certificate[] getCertificates()
    {
	// The order follows Hashtable enumeration and is not defined.
	X509Certificate[] certs = new X509Certificate[nodes.size()];
	int i = 0;
	Enumeration e = nodes.elements();
	while (e.hasMoreElements()) {
	    CertificateNode node = (CertificateNode)e.nextElement();
	    certs[i] = node.certificate;
	    i++;
	}
	return certs;
    }
    
    /**
    * Returns the number of certificates in the store.
    * @return int number of certificates in the store
    */
    
    public synchronized int getTotalNumberOfCertificates()
    {
        return nodes.size();
    }
            
    // For internal use only.
    
    synchronized void removeEntry(X509Certificate cert, boolean isTrusted)
    {
        // The trust mark is cleared first. The node stays while refCount > 0; otherwise it leaves
        // nodes and both indexes and is disposed.
        CertificateKey certKey = new CertificateKey(cert);
        CertificateNode node = (CertificateNode)nodes.get(certKey);

        if (node == null) {
            return;
        }
        if (isTrusted) {
            node.unmarkTrusted();
        }
        if (node.refCount > 0) {
            return;
        }
        
        // Remove the cert from the graph.
        nodes.remove(certKey);
        
        // Remove the cert from the issuerIndex hashtable
        // (removes cert from cert set and removes the cert set
        // if the cert set is empty).
        StringKey sk = new StringKey((Name)cert.getIssuerDN());
        Set certSet = (CertificateSet)issuerIndex.get(sk);
        if (certSet != null) {
            certSet.removeElement(cert);
            if (certSet.size() == 0) {
                issuerIndex.remove(sk);
            }
        }
        // Remove the cert from the subjectIndex hashtable
        // (removes cert from cert set and removes the cert set
        // if the cert set is empty).
        sk = new StringKey((Name)cert.getSubjectDN());
        certSet = (CertificateSet)subjectIndex.get(sk);
        if (certSet != null) {
            certSet.removeElement(cert);
            if (certSet.size() == 0) {
                subjectIndex.remove(sk);
            }
        }
        node.dispose();
    }
    
    /**
     * Returns true only when a certificate is added or an existing one is marked trusted. Expiry
     * is checked against the current time, not a validation time.
     */
    synchronized boolean insertCertificate(X509Certificate cert,
        boolean isTrusted)
    {
        Date now = new Date();
        if (cert.getNotAfter().before(now)) {
            return false;
        }
        CertificateKey certKey = new CertificateKey(cert);
        CertificateNode node = (CertificateNode)nodes.get(certKey);
        if (node != null) { 
            if (isTrusted) {
                node.markTrusted();
                return true;
            }
            return false;
        }
        StringKey sk = new StringKey((Name)cert.getIssuerDN());
        // If there is no other certificate from the same issuer
        // then we don't have to check for identical serial number.
        CertificateSet certSet = (CertificateSet)issuerIndex.get(sk);
        // A certificate from the same issuer with the same serial number counts as already cached
        // even when its key differs. This relies on every indexed certificate having a node.
        if (certSet != null) {
            BigInteger serialNumber = cert.getSerialNumber();
            for (Enumeration e = certSet.elements(); e.hasMoreElements(); ) {
                X509Certificate tc = (X509Certificate)e.nextElement();
                if (tc.getSerialNumber().equals(serialNumber)) {
                    // certificate already cached
                    if (isTrusted) {
			CertificateNode tn = (CertificateNode)
			    nodes.get(new CertificateKey(tc));
                        tn.markTrusted();
			return true;
                    }
                    return false;
                }
            }
        }
        if (traceLog.isFineTraceEnabled()) {
            traceLog.trace(Thread.currentThread().getName() + " -- addCertificate starting: " +
                           cert.getIssuerDN().toString() + " " +
                           cert.getSubjectDN().toString() + " " +
                           cert.getSerialNumber().toString(), TraceLevel.FINE);
        }
        // Cached chains are invalidated before the graph changes, so later lookups rebuild them.
        ChainTable.invalidate();
        // Add the certificate to the graph.
        node = new CertificateNode(cert);
        if (isTrusted) {
            node.markTrusted();
        }
        nodes.put(certKey, node);
        // Add the certificate to the issuer table.
        if (certSet == null) {
            X509Certificate[] certs = new X509Certificate[1];
            certs[0] = cert;
            certSet = new CertificateSet(certs);
            issuerIndex.put(sk, certSet);
        } else {
            certSet.addElement(cert);
        }
        // Add the certificate to the subject table.
        sk = new StringKey((Name)cert.getSubjectDN());
        certSet = (CertificateSet)subjectIndex.get(sk);
        if (certSet == null) {
            X509Certificate[] certs = new X509Certificate[1];
            certs[0] = cert;
            certSet = new CertificateSet(certs);
            subjectIndex.put(sk, certSet);
        } else {
            certSet.addElement(cert);
        }
        // Link the new node into the graph.  It may have both
        // parent and children in other nodes.
        certSet = (CertificateSet)issuerIndex.get(sk);
        if (certSet != null) {
            for (Enumeration e = certSet.elements(); e.hasMoreElements(); ) {
                X509Certificate cc = (X509Certificate)e.nextElement();
                CertificateNode tc = getNode(cc);
                tc.link(node);
            }
        }
        sk = new StringKey((Name)cert.getIssuerDN());
        // Certificates whose subject equals this issuer name become parents of the new node.
        certSet = (CertificateSet)subjectIndex.get(sk);
        if (certSet != null) {
            for (Enumeration e = certSet.elements(); e.hasMoreElements(); ) {
                X509Certificate pc = (X509Certificate)e.nextElement();
                CertificateNode tp = getNode(pc);
                node.link(tp);
            }
        }
        traceLog.trace(" -- finished." , TraceLevel.FINE);
        return true;
    }
    
    private CertificateGraph()
    {
        // All three tables start at capacity 89.
        nodes = new Hashtable(89);
        subjectIndex = new Hashtable(89);
        issuerIndex = new Hashtable(89);
    }
    
    /**
    * This method clears the certificate store of all certificates.
    */
    
    public synchronized void clear()
    {
        // The tables are replaced as well as emptied.
        nodes.clear();
        nodes = new Hashtable(89, (float) 0.75);
        subjectIndex.clear();
        subjectIndex = new Hashtable(89, (float) 0.75);
        issuerIndex.clear();
        issuerIndex = new Hashtable(89, (float) 0.75);
    }
    
    public static CertificateGraph Graph()
    {
        return instance;
    }
    
    public synchronized void removeCertificate(X509Certificate cert)
    {
        if (cert == null) {
            return;
        }
        removeEntry(cert, false);
    }
    
    /**
     * A null certificate returns false. Added certificates are never marked trusted by this path.
     */
    public synchronized boolean addCertificate(X509Certificate cert)
    {
        if (cert == null) {
            return false;
        }
        return insertCertificate(cert, false);
    }

    /**
     * @return Set of the certificates corresponding to this dn, or null if none are found.
     */

    public synchronized CertificateSet findCerts(Principal dn)
    {
        // Lookups need a Name to build a StringKey, so other Principal types are rejected.
        if (! (dn instanceof Name)) {
            throw new ClassCastException("dn to be found is not an instance of Name");
        }
	StringKey sk = new StringKey((Name)dn);
	CertificateSet certSet = (CertificateSet)subjectIndex.get(sk);
	if (certSet == null) {
	    return null;
        }
        // Callers get a new set, not the one held in subjectIndex.
        return new CertificateSet(certSet);
    }

    static {
        instance = new CertificateGraph();
    }
    
}
