package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.exceptions.CertificationException;
import com.solrator.toolkit.exceptions.LifespanException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.x509.X509Certificate;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A certificate in the certificate graph with the nodes of the certificates that may have issued
 * it (its issuers) and of those it may have issued (its subjects). A node whose certificate is
 * null is a trust anchor: a certificate that has it among its issuers is trusted by the
 * certificate store that owns the anchor.
 */
final class CertificateNode {

    private static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
        "com.solrator.toolkit.x509.certstore.CertificateNode", "CertificateNode");

    /** The nodes marked trusted (roots of trust), guarded by lockRoots/unlockRoots. */
    static final Vector roots = new Vector();
    private static final ReentrantLock rootLock = new ReentrantLock();

    final X509Certificate certificate;
    final Vector issuers = new Vector();
    final Vector subjects = new Vector();
    /** How often the node was marked trusted and not unmarked. */
    int refCount;

    CertificateNode(X509Certificate certificate) {
        this.certificate = certificate;
    }

    static void lockRoots() {
        rootLock.lock();
    }

    static void unlockRoots() {
        rootLock.unlock();
    }

    void markTrusted() {
        lockRoots();
        try {
            refCount++;
            if (!roots.contains(this)) {
                roots.addElement(this);
            }
        } finally {
            unlockRoots();
        }
    }

    void unmarkTrusted() {
        lockRoots();
        try {
            if (refCount > 0) {
                refCount--;
            }
            if (refCount == 0) {
                roots.removeElement(this);
            }
        } finally {
            unlockRoots();
        }
    }

    /** Undoes the trust mark that path building puts on a CA certificate it starts from. */
    void reset() {
        unmarkTrusted();
    }

    /** Records issuer as an issuer of this node if its certificate can have issued this one. */
    synchronized void link(CertificateNode issuer) {
        if (issuer == this || issuer.certificate == null || certificate == null
            || !X509Certificate.isIssuer(issuer.certificate, certificate)) {
            return;
        }
        addIssuer(issuer);
    }

    synchronized void addIssuer(CertificateNode issuer) {
        if (issuer != null && !issuers.contains(issuer)) {
            issuers.addElement(issuer);
            issuer.subjects.addElement(this);
        }
    }

    /** Unlinks the node from its issuers and subjects. */
    synchronized void dispose() {
        for (int i = 0; i < issuers.size(); i++) {
            ((CertificateNode) issuers.elementAt(i)).subjects.removeElement(this);
        }
        for (int i = 0; i < subjects.size(); i++) {
            ((CertificateNode) subjects.elementAt(i)).issuers.removeElement(this);
        }
        issuers.removeAllElements();
        subjects.removeAllElements();
        unlockAllTrust();
    }

    private void unlockAllTrust() {
        lockRoots();
        try {
            refCount = 0;
            roots.removeElement(this);
        } finally {
            unlockRoots();
        }
    }

    static String describe(X509Certificate cert) {
        return cert == null ? "(trust anchor)"
            : "'" + cert.getSubjectDN() + "' issued by '" + cert.getIssuerDN() + "', serial "
                + cert.getSerialNumber();
    }

    /**
     * Builds a validated chain from a trusted certificate down to the certificate of node,
     * following the issuers depth first. Each chain reached is checked (signatures and validity
     * periods, extensions, revocation); a chain that fails makes the search go on with the next
     * issuer.
     *
     * @param node the node the chain ends with
     * @param path the nodes on the way so far (a node is not visited twice)
     * @param vi the validation that asks
     * @param target the certificate that is being validated
     * @return the chain, root first, or null if no trusted certificate is reached
     * @throws CertificationException the failure of the last chain tried, when none is valid
     */
    static X509Certificate[] buildPath(CertificateNode node, Vector path, ValidationInfo vi,
        X509Certificate target) throws CertificationException {
        if (node == null || node.certificate == null || path.contains(node)) {
            return null;
        }
        path.addElement(node);
        try {
            if (vi.getCertificateStore().isTrustedCertificate(node.certificate)) {
                X509Certificate[] chain = new X509Certificate[path.size()];
                for (int i = 0; i < chain.length; i++) {
                    chain[i] = ((CertificateNode) path.elementAt(chain.length - 1 - i)).certificate;
                }
                verifyChain(chain);
                vi.getExtensionTester().validate(chain[chain.length - 1], chain);
                vi.getRevocationChecker().check(chain);
                if (traceLog.isFineTraceEnabled()) {
                    traceLog.trace("Built a chain of " + chain.length + " for " + describe(target),
                        TraceLevel.FINE);
                }
                return chain;
            }
            Vector candidates;
            synchronized (node) {
                candidates = (Vector) node.issuers.clone();
            }
            CertificationException failure = null;
            for (int i = 0; i < candidates.size(); i++) {
                try {
                    X509Certificate[] chain =
                        buildPath((CertificateNode) candidates.elementAt(i), path, vi, target);
                    if (chain != null) {
                        return chain;
                    }
                } catch (CertificationException e) {
                    failure = e;
                }
            }
            if (failure != null) {
                throw failure;
            }
            return null;
        } finally {
            path.removeElement(node);
        }
    }

    /** Each certificate after the first is signed by the one before it and valid now. */
    private static void verifyChain(X509Certificate[] chain) throws CertificationException {
        for (int i = 1; i < chain.length; i++) {
            try {
                chain[i].verify(chain[i - 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new CertificationException("The signature of " + describe(chain[i])
                    + " does not verify with the key of its issuer", e);
            }
            try {
                chain[i].checkValidity();
            } catch (CertificateExpiredException e) {
                throw new LifespanException("The certificate " + describe(chain[i])
                    + " expired on " + chain[i].getNotAfter(), e);
            } catch (CertificateNotYetValidException e) {
                throw new LifespanException("The certificate " + describe(chain[i])
                    + " is not valid until " + chain[i].getNotBefore(), e);
            }
        }
    }
}
