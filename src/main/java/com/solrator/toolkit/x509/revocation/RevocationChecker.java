package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.x509.X509Certificate;

/**
 * Checks whether certificates are revoked. Each check returns normally when the status was found
 * and the certificate is not revoked, throws RevocationException when it is revoked, and throws
 * CertificationException when the status could not be found.
 */
public interface RevocationChecker {

    /** The trace log of the revocation checkers. */
    TraceLog LOG = TraceLogFactory.getInstance().getTraceLogInstance(
        "com.solrator.toolkit.x509.revocation", "Revocation");

    /** Checks every certificate of a chain (root first). */
    void check(X509Certificate[] certChain) throws CertificationException;

    /** Checks the certificate at position index of its chain (root first). */
    void check(X509Certificate cert, X509Certificate[] certChain, int index) throws CertificationException;

    /** Checks the certificate, found in its chain. */
    void check(X509Certificate cert, X509Certificate[] certChain) throws CertificationException;

    /** Checks the certificate alone. */
    void check(X509Certificate cert) throws CertificationException;
}
