package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.asn1.structures.GeneralName;

import java.security.Principal;

/**
 * A source of certificates looked up by subject name: the in-memory graph, the directory's
 * cross-certificate pairs, an HTTP location, a cache on disk, ...
 */
public abstract class CertificateStore {

    protected static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
        "com.solrator.toolkit.x509.certstore.CertificateStore", "CertificateStore");

    /** The same trace log, under the name some stores use. */
    protected static TraceLog log = traceLog;

    /**
     * The certificates whose subject is the given name.
     * @return the certificates, or null if none are found
     */
    public abstract CertificateSet findCerts(Principal name) throws CertificationException;

    /**
     * The certificates found under the given name; a directory name is looked up as a subject
     * name, other forms are not known to this store.
     */
    public CertificateSet findCerts(GeneralName name) throws CertificationException {
        if (name.getType() == GeneralName.directoryName) {
            return findCerts((Principal) name.getName());
        }
        return null;
    }

    /**
     * Like findCerts, but a store that cannot be searched yields null.
     */
    public CertificateSet find(Principal name) {
        try {
            return findCerts(name);
        } catch (CertificationException e) {
            if (traceLog.isBasicTraceEnabled()) {
                traceLog.trace("Search of " + getClass().getName() + " failed: " + e.getMessage());
            }
            return null;
        }
    }

    /** Forgets what earlier searches found; stores without a cache do nothing. */
    public void clearCache() {
    }

    /** Turns the search cache on or off; stores without a cache do nothing. */
    public void useCache(boolean enabled) {
    }
}
