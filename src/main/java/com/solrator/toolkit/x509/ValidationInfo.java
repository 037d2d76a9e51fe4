package com.solrator.toolkit.x509;

import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;
import com.solrator.toolkit.x509.revocation.CollectionRS;
import com.solrator.toolkit.x509.revocation.RevocationChecker;
import com.solrator.toolkit.x509.testlets.ExtensionTester;

import iaik.x509.X509Certificate;

/**
 * What the parts of a certificate validation share: the certificate store, the extension tester,
 * the revocation store, the directory, the client settings and the root of trust. CertVerifier
 * implements it and hands itself to each part it creates.
 */
public interface ValidationInfo {

    CollectionCS getCertificateStore();

    ExtensionTester getExtensionTester();

    CollectionRS getRevocationStore();

    /**
     * What chains are checked for revocation with: the revocation store, or the checks that the
     * user's revocation information configures (OCSP responders, CRLs).
     */
    RevocationChecker getRevocationChecker();

    /** The directory certificates and CRLs are read from, or null. */
    LdapDirectory getDirectory();

    ClientSettings getClientSettings();

    X509Certificate getRootOfTrust();

    /** Whether version 1 certificates count as CA certificates. */
    boolean getForceV1CertAsCA();
}
