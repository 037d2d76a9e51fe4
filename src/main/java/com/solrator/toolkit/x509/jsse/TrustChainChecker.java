package com.solrator.toolkit.x509.jsse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Decides whether a peer's certificate chain is trusted. The trust managers of this package hand
 * their checks to one of these; the boolean forms serve the older trust manager interface.
 */
interface TrustChainChecker
{
    /**
     * @return the certificates trusted for authenticating peers
     */
    X509Certificate[] getAcceptedIssuers();

    boolean isClientTrusted(X509Certificate[] chain);

    boolean isServerTrusted(X509Certificate[] chain);

    /**
     * @throws CertificateException if the client's chain is not trusted
     */
    void checkClientTrusted(X509Certificate[] chain, String authenticationAlgorithm) throws CertificateException;

    /**
     * @throws CertificateException if the server's chain is not trusted
     */
    void checkServerTrusted(X509Certificate[] chain, String authenticationAlgorithm) throws CertificateException;
}
