package com.solrator.toolkit.x509.testlets;

import iaik.x509.V3Extension;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
 * A CRL testlet that does absolutely nothing to extension processing.  It is 
 * intended to be used to disable the processing of extensions.<br>
 * <br>
 *
 * <b>Note</b>. For internal toolkit use only.
 */
public class NullCRLTestlet implements CRLTestlet {
    
    /**
     * Every method is empty, so this testlet keeps no state and leaves CRL extensions unchecked
     * without ever throwing.
     */
    public void init(X509Certificate rootCert, TestletDataSet dataSet) {
    }
    
    public void notify(V3Extension extension, TestletDataSet dataSet) { 
    }
    
    public void validate(X509CRL crl, TestletDataSet dataSet) {
    }
    
    public void reset(TestletDataSet dataSet) {
    }
}
