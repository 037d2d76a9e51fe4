package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.Set;

import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.util.Enumeration;

/**
 * What the testlets keep while one chain (or CRL) is tested: one TestletData per extension kind,
 * the certificate being validated and the position of the certificate under test.
 */
public class TestletDataSet extends Set {

    private static final String DATA_CLASS_NAME = "com.solrator.toolkit.x509.testlets.TestletData";

    private X509Certificate targetCertificate;
    private int chainPosition;

    public TestletDataSet() throws ClassNotFoundException {
        super(Class.forName(DATA_CLASS_NAME));
    }

    /** The data kept for the extension kind, or null. */
    public TestletData getTestletData(ObjectID oid) {
        for (Enumeration e = elements(); e.hasMoreElements(); ) {
            TestletData data = (TestletData) e.nextElement();
            if (data.getObjectID().equals(oid)) {
                return data;
            }
        }
        return null;
    }

    public X509Certificate getTargetCertificate() {
        return targetCertificate;
    }

    public void setTargetCertificate(X509Certificate cert) {
        targetCertificate = cert;
    }

    /** Index in the chain (root first) of the certificate under test. */
    public int getChainPosition() {
        return chainPosition;
    }

    public void setChainPosition(int position) {
        chainPosition = position;
    }
}
