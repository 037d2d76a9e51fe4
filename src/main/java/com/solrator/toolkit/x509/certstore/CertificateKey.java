package com.solrator.toolkit.x509.certstore;

import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * Key of a certificate in the graph: two keys are equal when the certificates have the same
 * encoding.
 */
final class CertificateKey {

    private final byte[] encoding;
    private final int hash;

    CertificateKey(X509Certificate cert) {
        encoding = cert.toByteArray();
        hash = Arrays.hashCode(encoding);
    }

    public int hashCode() {
        return hash;
    }

    public boolean equals(Object o) {
        return o instanceof CertificateKey && Arrays.equals(encoding, ((CertificateKey) o).encoding);
    }
}
