package com.solrator.toolkit.x509;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A directory reached over SSL/TLS: the roots its server's certificate chain must lead to, and the
 * credentials it authenticates with to the server.
 */
public interface LdapSSL {

    /** The trust roots the server's chain is verified against, under the given policy (may be null). */
    void setTrustRoots(X509Certificate[] trustRoots, ClientSettings settings) throws CertificateException, CertificationRootException;

    /** The certificate chain (own certificate first) and private key offered to the server. */
    void setClientCredentials(X509Certificate[] certAndChain, PrivateKey key) throws CertificationRootException, CertificateException;
}
