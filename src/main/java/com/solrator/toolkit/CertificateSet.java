package com.solrator.toolkit;

import iaik.x509.X509Certificate;

import java.util.Enumeration;

/**
 * <code>Set</code> of <code>Certificate</code>s.
 * The class provides methods for joining two sets
 * and for determining the latest certificate in the set.
 */
public final class CertificateSet extends Set {
    
    /**
     * Name of the class of the elements held by a default set.
     */
    private static final String CERTIFICATE_CLASS_NAME = "iaik.x509.X509Certificate";

    /**
     * Creates a new certificate set.
     */
    public CertificateSet() throws ClassNotFoundException {
        super(Class.forName(CERTIFICATE_CLASS_NAME));
    }

    /**
     * Creates a new certificate set and fills it with the non-null
     * <code>X509Certificate</code>s from the <code>certificateArray</code>.
     */
    public CertificateSet(X509Certificate[] certificateArray) throws NullPointerException {
        // The content class is the array's runtime component type, which can be a subclass of
        // X509Certificate. A null array throws NullPointerException here.
        super(certificateArray.getClass().getComponentType());

        int numCert = certificateArray.length;

	for(int i = 0; i < numCert; i++)
            if(certificateArray[i] != null)
                addElement(certificateArray[i]);
    }

    /**
    * Creates a new certificate set and fills it with the <code>Certificate</code>s
    * from the <code>Set</code>.
    */
    public CertificateSet(CertificateSet cSet) throws NullPointerException{
	// Copies element references, not certificates, and keeps the source's content class.
	super(cSet.getContentClass());

	Enumeration elements = cSet.m_set.elements();

	while(elements.hasMoreElements())
	    m_set.addElement(elements.nextElement());
    }

    /**
     * Returns the <code>Certificate</code> with
     * the latest expiration date
     */
    public X509Certificate getLatest() {

	if(m_set.size()==0)
	    return null;

	Enumeration elements = m_set.elements();
	X509Certificate latestEntry=null;
	X509Certificate element=null;
	try {
            latestEntry = (X509Certificate)elements.nextElement();
	} catch(ClassCastException e) {
            throw new NullPointerException("wrong type");
        }

	while(elements.hasMoreElements()) {
            try {
                element = (X509Certificate)elements.nextElement();
            } catch(ClassCastException e) {
                throw new NullPointerException("wrong type");
            }
            // Because after() is strict, on equal expiry the earlier element is kept.
            if(element.getNotAfter().after(latestEntry.getNotAfter()))
                latestEntry=element;
	}

	return latestEntry;

    }

    /**
     * Returns a new <code>Set</code> containing elements from both
     * input sets.
     */
    public static CertificateSet joinsets(CertificateSet set1, CertificateSet set2) {

	// Both null gives a new empty set. If only one is non-null, that same instance is returned,
	// not a copy.
	if(set1!=null && set2!=null)
	    set1= (CertificateSet) set1.union(set2);
	else if (set2!=null)
	    set1=set2;
	else if (set1==null)
	    set1=new CertificateSet(new X509Certificate[0]);

	return set1;

    }


    /**
     * Returns the set as an array of <code>X509Certificate</code>s.
     */
    public X509Certificate[] getCertificates() {

	// Make an array the same size...
        X509Certificate[] x509Certificates = new X509Certificate[m_set.size()];
        // The returned array is new, so changing it does not change the set.
        m_set.copyInto(x509Certificates);

        return x509Certificates;
    }
}
