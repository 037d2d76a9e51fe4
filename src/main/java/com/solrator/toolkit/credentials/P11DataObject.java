/*
 * Models a PKCS#11 data object whose CKA_TOKEN is always true. Its value is given either as text,
 * converted to ASCII bytes, or as raw bytes.
 */
package com.solrator.toolkit.credentials;

import iaik.utils.Util;

/**
 * A PKCS#11 data object.
 */
public final class P11DataObject extends P11StorageObject {
    private byte[] ckaValue;
    private String ckaApplication;
    public byte[] getCkaValue () {
        return this.ckaValue;
    }
    public String getCkaApplication () {
        return this.ckaApplication;
    }

    P11DataObject (Boolean ckaPrivate, String ckaLabel, String ckaApplication, String ckaValue) {
        super(P11StorageObject.DATA_CLASS, Boolean.TRUE, ckaPrivate, ckaLabel);
        // A null string leaves ckaValue null rather than an empty array.
        if (ckaValue != null) {
            this.ckaValue = Util.toASCIIBytes(ckaValue);
        }
        this.ckaApplication = ckaApplication;
    }

    /**
     * The array is kept without copying, and ckaApplication stays null in this form.
     */
    P11DataObject (Boolean ckaPrivate, String ckaLabel, byte[] ckaValue) {
        super(P11StorageObject.DATA_CLASS, Boolean.TRUE, ckaPrivate, ckaLabel);
        this.ckaValue = ckaValue;
    }

}
