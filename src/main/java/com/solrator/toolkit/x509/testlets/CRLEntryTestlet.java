package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;

/**
 * Tests an extension of the entries of a CRL.
 */
public interface CRLEntryTestlet extends ExtensionTestlet {

    /** Called once per CRL before its entries are tested. */
    void init(X509CRL crl, TestletDataSet dataSet) throws ExtensionException;

    void validate(RevokedCertificate entry, TestletDataSet dataSet) throws ExtensionException;
}
