package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

/**
 * Tests an extension of a CRL.
 */
public interface CRLTestlet extends ExtensionTestlet {

    /** Called once per CRL with the certificate whose revocation the CRL is to tell. */
    void init(X509Certificate cert, TestletDataSet dataSet) throws ExtensionException;

    void validate(X509CRL crl, TestletDataSet dataSet) throws ExtensionException;
}
