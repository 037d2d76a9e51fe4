/*
 * Collects the roots of trust whose subject equals the given name from two places: the roots
 * registered in the certificate graph and the root configured in the validation info. It returns
 * null instead of an empty set when neither holds a match.
 */
package com.solrator.toolkit.x509.certstore;

import com.solrator.toolkit.CertificateSet;
import com.solrator.toolkit.x509.ValidationInfo;

import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.security.Principal;
import java.util.Enumeration;

/**
 * The roots of trust known to the certificate graph, found by subject name.
 */
final class TrustedRootStore extends CertificateStore {

    private final ValidationInfo validationInfo;

    TrustedRootStore(ValidationInfo validationInfo) {
        this.validationInfo = validationInfo;
    }

    public CertificateSet findCerts(Principal name) {
        CertificateSet result = new CertificateSet(new X509Certificate[0]);
        // The roots table is read only between lockRoots and unlockRoots. The finally block
        // releases the lock even if a certificate access throws during the scan.
        CertificateNode.lockRoots();
        try {
            for (Enumeration e = CertificateNode.roots.elements(); e.hasMoreElements(); ) {
                X509Certificate root = ((CertificateNode) e.nextElement()).certificate;
                if (root != null && root.getSubjectDN_2().equals(name)) {
                    result.addElement(root);
                }
            }
        } finally {
            CertificateNode.unlockRoots();
        }
        // The configured root is checked after the graph roots and outside the lock.
        X509Certificate configured = validationInfo.getRootOfTrust();
        if (configured != null && configured.getSubjectDN_2().equals(name)) {
            result.addElement(configured);
        }
        return result.isEmpty() ? null : result;
    }
}
