/*
 * Describes an X.509 certificate object for a PKCS#11 token. CKA_TOKEN is always true, CKA_PRIVATE
 * comes from the caller, and subject and value are required. Two further fields link the object to
 * a certificate definition and a key container name outside the PKCS#11 attributes.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;

/**
 * A PKCS#11 X.509 certificate object.
 */
public final class P11X509CertificateObject extends P11StorageObject {
    private byte[] ckaId;
    private byte[] ckaSubject;
    private byte[] value;
    private long ckaCertificateType;
    /**
     * Every instance gets this value as its certificate type, because the constructor assigns it
     * and nothing else changes it.
     */
    private static final long DATA_CLASS2 = 0;
    private EntrustCertInfoId certDefnId; // non PKCS#11
    private String capiKeyContainerName; // non PKCS#11

    public String getCAPIKeyContainerName () {
        return capiKeyContainerName;
    }
    public EntrustCertInfoId getCertDefnId () {
        return certDefnId;
    }
   public byte[] getValue() {
        return this.value;
    }
    public byte[] getCkaId() {
        return this.ckaId;
    }
    public byte[] getCkaSubject() {
        return this.ckaSubject;
    }
    public long getCkaCertificateType() {
        return this.ckaCertificateType;
    }
 
    P11X509CertificateObject (Boolean privateKey, String ckaLabel, byte[] ckaSubject,
                              byte[] ckaId, byte[] value, EntrustCertInfoId certDefnId,
                              String capiKeyContainerName) {
        super(P11StorageObject.X509_CERTIFICATE_CLASS, Boolean.TRUE, privateKey, ckaLabel);

        // Only subject and value are checked, so ckaId, certDefnId and capiKeyContainerName may
        // all be null.
        if (ckaSubject == null) {
             throw new IllegalArgumentException ("'CKA_SUBJECT' is required");
        }

        if (value == null) {
             throw new IllegalArgumentException ("'CKA_VALUE' is required");
        }

        this.ckaCertificateType = P11X509CertificateObject.DATA_CLASS2;
        // The arrays are stored without copying, so the getters return the caller's own arrays and
        // a change on either side shows through.
        this.ckaSubject = ckaSubject;
        this.ckaId = ckaId; // Optional
        this.value = value;
        this.certDefnId = certDefnId;
        this.capiKeyContainerName = capiKeyContainerName;
    }

}
