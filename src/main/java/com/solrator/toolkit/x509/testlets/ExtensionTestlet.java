package com.solrator.toolkit.x509.testlets;

import com.solrator.toolkit.exceptions.ExtensionException;

import iaik.x509.V3Extension;

/**
 * Tests one kind of extension. The ExtensionTester hands each extension of that kind to
 * notify, then asks the testlet to validate the object that carried it, then resets it.
 */
public interface ExtensionTestlet {

    /** The extension (null when the object has none of this kind). */
    void notify(V3Extension extension, TestletDataSet dataSet) throws ExtensionException;

    /** Forgets what notify and validate kept for one object. */
    void reset(TestletDataSet dataSet) throws ExtensionException;
}
