package com.solrator.toolkit;

/**
 * Holds a set of <code>iaik.x509.X509Certificate</code>s.
 */
public final class CertificateSet extends Set {

    /**
     * The class is loaded by name, so a missing class shows up as ClassNotFoundException from the
     * no-argument constructor.
     */
    private static final String certificateClassName = "iaik.x509.X509Certificate";

    /**
     * Creates an empty certificate set.
     * @exception ClassNotFoundException if the certificate class couldn't be loaded.
     */
    public CertificateSet() throws ClassNotFoundException {
        super(Class.forName(certificateClassName));
    }

    /**
     * Creates a certificate set from the given certificates.
     * @param certs the certificates to be added to the certificate set; any <code>null</code>
     *      certificates are ignored.
     * @exception NullPointerException if <code>certs</code> is <code>null</code>.
     */
    public CertificateSet(iaik.x509.X509Certificate[] certs) throws NullPointerException {
        // The content class is the runtime component type of certs. An array created with a
        // subclass type therefore gives a narrower content class than the no-argument constructor
        // does.
        super(certs.getClass().getComponentType());
        int numCerts = certs.length;
        for (int i = 0; i < numCerts; i++)
            if (certs[i] != null) addElement(certs[i]);
    }

    public CertificateSet(CertificateSet src) throws NullPointerException {
        super(src.getContentClass());
        // Members are added to m_set directly rather than through addElement. The certificate
        // objects themselves are shared with src.
        java.util.Enumeration objs = src.m_set.elements();
        while (objs.hasMoreElements()) m_set.addElement(objs.nextElement());
    }  // end of CertificateSet(CertificateSet) method

    /**
     * Returns the certificate in the set whose expiry date is the latest.
     * @return the last dated certificate in the set; <code>null</code> is returned if there
     *      are no certificates in the set.
     */
    public iaik.x509.X509Certificate getLatest() {
        int size = m_set.size();
        // An empty set returns null before any member is read.
        if (size == 0) return null;
        java.util.Enumeration objs = m_set.elements();
        iaik.x509.X509Certificate cert0 = null;
        try {
            cert0 = (iaik.x509.X509Certificate) objs.nextElement();
        }
        catch (ClassCastException e) {
            // A member of another type is reported as NullPointerException, not
            // ClassCastException.
            throw new NullPointerException("wrong type");
        }

        iaik.x509.X509Certificate cert = null;
        while (objs.hasMoreElements()) {
            try {
                cert = (iaik.x509.X509Certificate) objs.nextElement();
            }
            catch (ClassCastException e) {
                throw new NullPointerException("wrong type");
            }
            // The comparison is strictly after, so among certificates with equal expiry dates the
            // first in enumeration order is kept.
            if (cert.getNotAfter().after(cert0.getNotAfter())) cert0 = cert;
        }
        return cert0;
    }  // end of getLatest method

    /**
     * Returns a set made up of the members of the two given certificate sets.  If only one
     * of the sets is given, that set itself is returned.
     * @param set1 the first certificate set; may be <code>null</code>.
     * @param set2 the second certificate set; may be <code>null</code>.
     * @return the union of the two given sets, the one non-<code>null</code> set, or an
     * 		empty set if both arguments are <code>null</code>.
     */
    public static CertificateSet joinsets(CertificateSet set1, CertificateSet set2) {
        Set allCerts = null;
        if (set1 == null || set2 == null) {
	        // When only one set is given, that same instance is returned, not a copy, and changes
	        // to the result affect it.
	        if (set2 != null) allCerts = (CertificateSet) set2;
	        else if (set1 != null) allCerts = (CertificateSet) set1;
	        else allCerts = new CertificateSet(new iaik.x509.X509Certificate[0]);
        } else allCerts = (CertificateSet) set1.union(set2);
        return (CertificateSet) allCerts;
    }  // end of joinsets method

    /**
     * Returns the certificates in this set in an array.
     * @return the set of certificates in an array; the array will have no
     *      <code>null</code> entries.
     */
    public iaik.x509.X509Certificate[] getCertificates() {
        iaik.x509.X509Certificate[] certs = new iaik.x509.X509Certificate[m_set.size()];
        m_set.copyInto(certs);
        return certs;
    }
}
