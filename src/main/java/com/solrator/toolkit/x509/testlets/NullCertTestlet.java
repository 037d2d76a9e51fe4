package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

/**
 * A certificate testlet that does absolutely nothing to extension processing.
 * It is intended to be used to disable the processing of extensions.<br>
 * <br>
 *
 * <b>Note</b>. For internal toolkit use only.
 */
public class NullCertTestlet implements CertTestlet {
    
    public void init(X509Certificate[] certChain, TestletDataSet dataSet) {
    }
    
    public void notify(V3Extension extension, TestletDataSet dataSet) {
    }
    
    /**
     * Declares ExtensionException but never throws it, so every certificate passes this testlet.
     */
    public void validate(X509Certificate currCert, TestletDataSet dataSet) throws ExtensionException {
    }
    
    public void reset(TestletDataSet dataSet) {
    }  
}
