package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

/**
 * Selects the keychain certificates of a search.
 */
public interface KeychainCertFilter {

    boolean acceptCertificate(X509Certificate cert);
}
