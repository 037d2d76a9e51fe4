package com.solrator.toolkit.x509.certstore;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

/**
 * One subject name of the archive certificate cache with its certificates, linked to the next
 * entry of the cache.
 */
final class CacheEntry {

    private final Name name;
    private X509Certificate[] certs;
    private CacheEntry successor;

    CacheEntry(ArchiveCertCache owner, Name name, X509Certificate[] certs) {
        this.name = name;
        this.certs = certs;
    }

    Name getName() {
        return name;
    }

    X509Certificate[] getCerts() {
        return certs;
    }

    void setCerts(X509Certificate[] certs) {
        this.certs = certs;
    }

    CacheEntry next() {
        return successor;
    }

    void setSuccessor(CacheEntry successor) {
        this.successor = successor;
    }
}
