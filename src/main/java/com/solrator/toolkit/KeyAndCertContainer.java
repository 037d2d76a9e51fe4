package com.solrator.toolkit;

import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.certstore.CollectionCS;

import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * Something that holds a user's certificates and the store to validate certificates with: a
 * logged-in {@link User} or a {@link KeyAndCertificateSource}.
 */
public interface KeyAndCertContainer {

    CollectionCS getCertificateStore() throws UserNotLoggedInException;

    X509Certificate[] getCaCertificateChain() throws UserNotLoggedInException;

    X509Certificate getVerificationCertificate() throws UserNotLoggedInException;

    X509Certificate getEncryptionCertificate() throws UserNotLoggedInException;

    /** The key that signs for the holder of the verification certificate (e.g. OCSP requests). */
    PrivateKey getSigningKey() throws UserNotLoggedInException;
}
