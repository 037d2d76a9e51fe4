package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.sun.net.ssl.X509TrustManager;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The trust manager of the older <code>com.sun.net.ssl</code> interface: a chain is trusted when
 * it validates against the certificate store built from the given trusted certificates.
 *
 * @see JSSEX509TrustManagerFactoryExtension
 */
public class JSSEX509TrustManagerExtension implements X509TrustManager {

    private final TrustChainChecker validator;

    /**
     * @param trustRoots the trusted certificates
     * @throws IllegalArgumentException when the trusted certificates hold no usable root
     */
    public JSSEX509TrustManagerExtension(X509Certificate[] trustRoots) {
        try {
            validator = new CertChainTrustManager(trustRoots);
        } catch (CertificationRootException e) {
            throw (IllegalArgumentException) new IllegalArgumentException("Invalid trust roots").initCause(e);
        } catch (CertificateException e) {
            throw (IllegalArgumentException) new IllegalArgumentException("Invalid trust roots").initCause(e);
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return validator.getAcceptedIssuers();
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        return validator.isServerTrusted(chain);
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        return validator.isClientTrusted(chain);
    }
}
