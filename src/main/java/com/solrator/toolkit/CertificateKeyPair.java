/*
 * Holds an IAIK certificate and a private key together; both are fixed at construction and only
 * read back.
 */
package com.solrator.toolkit;

import java.security.PrivateKey;
import iaik.x509.X509Certificate;

/**
 * A certificate with the private key that belongs to it.
 */
public class CertificateKeyPair {

    private final X509Certificate certificate;
    private final PrivateKey privateKey;

    /**
     * Arguments are stored unchecked, so nulls passed here come back from the getters.
     */
    public CertificateKeyPair(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
