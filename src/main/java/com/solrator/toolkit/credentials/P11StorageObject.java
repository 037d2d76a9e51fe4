package com.solrator.toolkit.credentials;

/**
 * Base class of the PKCS#11 storage objects.
 */
public abstract class P11StorageObject {
    private long ckaClass;
    private Boolean ckaToken;
    private Boolean ckaPrivate;
    private java.lang.String ckaLabel;
    /**
     * These values match the PKCS#11 object class constants for private keys, certificates and
     * data.
     */
    static final long PRIVATE_KEY_CLASS = 3;
    static final long X509_CERTIFICATE_CLASS = 1;
    static final long DATA_CLASS = 0; 
    /**
     * Each type check compares only the stored class value; any other value makes all three return
     * false.
     */
    public boolean isPrivateKeyObject () {
        return (this.ckaClass == P11StorageObject.PRIVATE_KEY_CLASS);
    }
    public boolean isX509CertificateObject () {
        return (this.ckaClass == P11StorageObject.X509_CERTIFICATE_CLASS);
    }
    public boolean isDataObject () {
        return (this.ckaClass == P11StorageObject.DATA_CLASS);
    }

    public  java.lang.String getCkaLabel() {
        return this.ckaLabel;
    }

    /**
     * Returns the CKA_PRIVATE of this object.
     *
     * @return the CKA_PRIVATE of this object.
     */
    public Boolean getCkaPrivate() {
        return this.ckaPrivate;
    }

    /**
     * Returns the CKA_TOKEN of this object.
     *
     * @return the CKA_TOKEN of this object.
     */
    public Boolean getCkaToken() {
        return this.ckaToken;
    }

    /**
     * Get the object class.
     * @return the object class: PRIVATE_KEY_CLASS, X509_CERTIFICATE_CLASS or DATA_CLASS.
     */
    public long getCkaClass() {
        return this.ckaClass;
    }
    /**
     * The class value is stored as given; nothing here ties it to the three constants.
     */
    P11StorageObject (long ckaClass, Boolean ckaToken, Boolean ckaPrivate, String ckaLabel) {
        this.ckaClass = ckaClass;
        this.ckaToken = ckaToken;
        this.ckaPrivate = ckaPrivate;
        this.ckaLabel = ckaLabel;
    }

}
