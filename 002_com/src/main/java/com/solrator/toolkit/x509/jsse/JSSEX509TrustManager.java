package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.policies.ClientSettings;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * <p>
 * The <code>JSSEX509TrustManager</code> is used to determine the trust of X509 Certificates during SSL client and server authentication.
 * </p>
 * <p>
 * Trust can be established from a key/certificate container, a user, a certificate verifier, or a list of root certificates. When a list of
 * roots is supplied with the type "Entrust", a certificate verifier is built from them; otherwise (or if that fails) the chain is simply
 * checked against the list of roots.
 * </p>
 */
public class JSSEX509TrustManager implements javax.net.ssl.X509TrustManager {

    /*
     * TrustStrategy implements the actual verifying required for this trust manager to perform.
     */
    private TrustStrategy delegate;

    /**
     * Construct a trust manager that will trust certificates that have a chain of trust to one of the roots of trust in the supplied container.
     *
     * @param keyAndCertContainer
     * Container of the roots of trust to be used.
     *
     * @exception com.solrator.toolkit.exceptions.UserNotLoggedInException
     * If the supplied container is closed.
     */
    public JSSEX509TrustManager(KeyAndCertContainer keyAndCertContainer) throws UserNotLoggedInException {
        if (keyAndCertContainer == null) {
            throw new IllegalArgumentException("An Entrust key/certificate container is required (cannot be null)");
        }
        CollectionCS certStore = keyAndCertContainer.getCertificateStore();
        if (certStore == null) {
            throw new IllegalArgumentException(
                    "An Entrust key/certificate container does not contain a certificate validation mechanism; a certificate validation mechanism is required");
        }
        this.delegate = new CertVerifierTrustManager(certStore);
    }

    public JSSEX509TrustManager(User user) throws UserNotLoggedInException {
        if (user == null) {
            throw new IllegalArgumentException("An Entrust user is required (cannot be null)");
        }
        this.delegate = new CertVerifierTrustManager(((CertVerifier) user.getCertVerifier()).getCertificateStore());
    }

    public JSSEX509TrustManager(CertVerifier certVerifier) {
        if (certVerifier == null) {
            throw new IllegalArgumentException("An Entrust certificate validation mechanism is required (cannot be null)");
        }
        this.delegate = new CertVerifierTrustManager(certVerifier.getCertificateStore());
    }

    /**
     * Construct a trust manager from a list of root certificates.
     *
     * @param roots Root certificates to be trusted.
     * @param type "Entrust" to build a certificate verifier from the roots; any other value compares chains against the roots only.
     */
    public JSSEX509TrustManager(X509Certificate[] roots, String type) {
        this(roots, type, null, null);
    }

    /**
     * Construct a trust manager from a list of root certificates.
     *
     * @param roots Root certificates to be trusted.
     * @param type "Entrust" to build a certificate verifier from the roots; any other value compares chains against the roots only.
     * @param directory Directory used by the certificate verifier.
     * @param clientSettings Client policies used by the certificate verifier.
     */
    public JSSEX509TrustManager(X509Certificate[] roots, String type, LdapDirectory directory, ClientSettings clientSettings) {
        boolean usingCertVerifier = false;
        if (type.equalsIgnoreCase("Entrust")) {
            usingCertVerifier = true;
            try {
                this.delegate = new CertVerifierTrustManager(roots, directory, clientSettings);
            } catch (CertificationRootException | CertificateException e) {
                usingCertVerifier = false;
            }
        }
        if (usingCertVerifier == false) {
            this.delegate = new RootListTrustManager(roots);
        }
    }

    /**
     * Returns an array of X.509 certificates that are trusted for authenticating peers along the chain.
     *
     * This is required by JSSE.
     *
     * @return An array of trusted roots.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

    /**
     * Verifies that the supplied X.509 <code>Certificate</code> chain is trusted. This is required by JSSE.
     *
     * @param chain
     * A chain of X.509 <code>Certificates</code>.
     * @param keyAlgorithm
     * The authentication type.
     *
     * @exception java.security.cert.CertificateException
     * If the chain cannot be verified.
     */
    public void checkClientTrusted(X509Certificate[] chain, String keyAlgorithm) throws CertificateException {
        this.delegate.checkClientTrusted(chain, keyAlgorithm);
    }

    /**
     * Verifies that the supplied X.509 <code>Certificate</code> chain is trusted. This is required by JSSE.
     *
     * @param chain
     * A chain of X.509 <code>Certificates</code>.
     * @param keyAlgorithm
     * The authentication type.
     *
     * @exception java.security.cert.CertificateException
     * If the chain cannot be verified.
     */
    public void checkServerTrusted(X509Certificate[] chain, String keyAlgorithm) throws CertificateException {
        this.delegate.checkServerTrusted(chain, keyAlgorithm);
    }
}
