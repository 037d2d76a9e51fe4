package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * One certificate a CA returned in a PKIX-CMP response, with the certificate type and definition
 * it was issued for, and its private key: the client's own, or one the CA generated (kept
 * encrypted as well when it came encrypted).
 */
final class CertificateRecord {

    private final EntrustCertInfoId certTypeId;
    private final EntrustCertInfoId certDefnId;
    private X509Certificate certificate;
    private EncryptedValue encryptedCertificate;
    private PrivateKey privateKey;
    private EncryptedValue encryptedPrivateKey;

    CertificateRecord(EntrustCertInfoId certTypeId, EntrustCertInfoId certDefnId) {
        this.certTypeId = certTypeId;
        this.certDefnId = certDefnId;
    }

    EntrustCertInfoId getCertTypeId() {
        return certTypeId;
    }

    EntrustCertInfoId getCertDefnId() {
        return certDefnId;
    }

    X509Certificate getCertificate() {
        return certificate;
    }

    void setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    EncryptedValue getEncryptedCertificate() {
        return encryptedCertificate;
    }

    void setEncryptedCertificate(EncryptedValue encryptedCertificate) {
        this.encryptedCertificate = encryptedCertificate;
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    EncryptedValue getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    void setEncryptedPrivateKey(EncryptedValue encryptedPrivateKey) {
        this.encryptedPrivateKey = encryptedPrivateKey;
    }
}
