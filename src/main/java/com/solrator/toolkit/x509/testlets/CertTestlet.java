package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.X509Certificate;

/**
 * Tests an extension of the certificates of a chain.
 */
public interface CertTestlet extends ExtensionTestlet {

    /** Called once per chain (root first) before its certificates are tested. */
    void init(X509Certificate[] certChain, TestletDataSet dataSet) throws ExtensionException;

    /** Tests the certificate at the data set's chain position. */
    void validate(X509Certificate cert, TestletDataSet dataSet) throws ExtensionException;
}
