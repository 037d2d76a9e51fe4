package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;

import iaik.x509.X509Certificate;

import java.util.Hashtable;

/**
 * Chains that were validated before, by their last certificate. A change of the certificate
 * graph invalidates every table, as a new certificate can open a better path.
 */
final class ChainTable {

    /** Bumped by invalidate(); a table whose generation is older forgets its chains. */
    private static int generation;

    private final Hashtable chains = new Hashtable();
    private int tableGeneration = generation;

    static synchronized void invalidate() {
        generation++;
    }

    private static synchronized int generation() {
        return generation;
    }

    private void sync() {
        int g = generation();
        if (g != tableGeneration) {
            chains.clear();
            tableGeneration = g;
        }
    }

    /** The chain that ends with the certificate, or null. */
    synchronized X509Certificate[] get(X509Certificate cert) {
        sync();
        return (X509Certificate[]) chains.get(new CertificateKey(cert));
    }

    /** Keeps the chain under its last certificate. */
    synchronized void put(X509Certificate[] chain) {
        sync();
        if (chain != null && chain.length > 0) {
            chains.put(new CertificateKey(chain[chain.length - 1]), chain);
        }
    }

    synchronized void remove(X509Certificate cert) {
        chains.remove(new CertificateKey(cert));
    }

    /** Writes the chain, root first, to the log. */
    static void trace(X509Certificate[] chain, TraceLog log) {
        for (int i = 0; i < chain.length; i++) {
            log.trace("  [" + i + "] " + CertificateNode.describe(chain[i]), TraceLevel.FINER);
        }
    }
}
