package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.KeyAndCertContainer;
import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.certstore.CollectionCS;
import com.solrator.toolkit.x509.directory.EntrustHostnameVerifier;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.utils.Util;

import java.lang.reflect.Field;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The JSSEX509TrustManager is the Entrust default implementation of the
 * javax.net.ssl.X509TrustManager interface.
 * A certificate validation mechanism is used in JSSEX509TrustManager to learn trusted certificates and to validate client
 * and server certificates.
 *
 */
public class JSSEX509TrustManager extends X509ExtendedTrustManager implements X509TrustManager {

    /** The object used for validation of the {@link java.security.cert.X509Certificate}s. */
    private CertChainTrustManager validator;

    static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.JSSEX509TrustManager", "JSSEX509TrustManager");

    /**
     * @param keyContainer the source which will yield a valid certificate validation mechanism to the TM.
     * @throws UserNotLoggedInException
     */
    public JSSEX509TrustManager(KeyAndCertContainer keyContainer)
            throws UserNotLoggedInException {
        // Check to see if we got a valid keyContainer instance.
        if (keyContainer == null)
            throw new IllegalArgumentException("An Entrust key/certificate container is required (cannot be null)");

        // The certificate store is fetched before the null check, so any exception from
        // getCertificateStore() comes first.
        CollectionCS cs = keyContainer.getCertificateStore();
        try {
            // Now check to see if we got a valid certificate validation mechanism.
            if (cs == null)
                throw new IllegalArgumentException("An Entrust key/certificate " + "container does not contain a certificate " + "validation mechanism; a certificate " + "validation mechanism is required");

            // Instantiate the validation object with the certificate validation mechanism
            // object from the keyContainer.
            this.validator = new CertChainTrustManager(cs);
        } catch (RuntimeException e) {
            throw e;
        }
    }

    /**
     * @param user the User that will have its CA certificate store used to instantiate this TM.
     * @throws UserNotLoggedInException
     */
    public JSSEX509TrustManager(User user) throws UserNotLoggedInException {
        // Check to see if we got a valid user instance.
        if (user == null)
            throw new IllegalArgumentException("An Entrust user is required (cannot be null)");

        // Get the certificate validation mechanism from the user.
        CertVerifier certVerifier = (CertVerifier) user.getCertVerifier();

        // Instantiate the validation object with the certificate validation mechanism
        // object from the user.
        this.validator = new CertChainTrustManager(certVerifier.getCertificateStore());
    }

    /**
     * @param verifier the certificate validation mechanism which will be used to instantiate this TM.
     */
    public JSSEX509TrustManager(CertVerifier verifier) {
        // Check to see if we got a valid certificate validation mechanism instance.
        if (verifier == null)
            throw new IllegalArgumentException("An Entrust certificate validation mechanism " + "is required (cannot be null)");

        // Instantiate the validation object with the certificate validation mechanism.
        this.validator = new CertChainTrustManager(verifier.getCertificateStore());
    }

    /**
     * @param trustRoots are the trust roots that will be placed in a fixed Collection CertStore that will be use to construct internal
     * validation code for certification paths at runtime.
     * @param providerName a security provider name; it is not used.
     */
    public JSSEX509TrustManager(X509Certificate[] trustRoots, String providerName) {
        // Passes no LDAP directory and no client settings.
        this(trustRoots, providerName, null, null);
    }

    /**
     * @param trustRoots are the trust roots that will be placed in a fixed Collection CertStore that will be use to construct internal validation code for certification paths at runtime.
     * @param providerName a security provider name; it is not used.
     * @param ntScan the LDAP directory to use, or null
     * @param hostv the client settings to use, or null
     * @throws IllegalArgumentException when the trust roots are invalid
     */
    public JSSEX509TrustManager(X509Certificate[] trustRoots, String providerName, LdapDirectory ntScan, ClientSettings hostv) {
        try {
            // Instantiate the validation object with the provided certificate validation mechanism.
            validator = new CertChainTrustManager(trustRoots, ntScan, hostv);
        } catch (CertificationRootException cre) {
            // Both checked failures become IllegalArgumentException with the cause kept, so this
            // constructor declares no checked exceptions.
            throw (IllegalArgumentException) new IllegalArgumentException("Invalid trust roots").initCause(cre);
        } catch (CertificateException ce) {
            throw (IllegalArgumentException) new IllegalArgumentException("Invalid trust roots").initCause(ce);
        }
    }

    /**
     * Return the list of certificate authority certificates which are trusted for authenticating peers
     *
     * @return the array of CA certificates which are trusted for authenticating peers, or a zero length array.
     */
    public X509Certificate[] getAcceptedIssuers() {
        return validator.getAcceptedIssuers();
    }

    /**
     * Check a client's certificate chain (viz. array of
     * {@link java.security.cert.X509Certificate}s) which is presented in an array to validate the certificate(s) of an authenticating client peer
     *
     * @param chain the peer certificate chain.
     * @param authType the authentication type based on the client certificate.
     */
    public void checkClientTrusted(X509Certificate chain[], String authType) throws CertificateException {
        validator.checkClientTrusted(chain, authType);
    }

    /**
     * Check a server's array of {@link java.security.cert.X509Certificate}s which is presented in an array to validate the certificate(s) of an authenticating server peer
     *
     * @param chain the peer certificate chain.
     * @param authType the key exchange algorithm used.
     */
    public void checkServerTrusted(X509Certificate chain[], String authType) throws CertificateException {
        validator.checkServerTrusted(chain, authType);
    }

    /**
     * Check a client's array of {@link java.security.cert.X509Certificate}s which is presented in an array to validate the certificate(s) using the delegate <code>CertChainTrustManager</code>
     *
     * @param chain the peer certificate chain.
     * @param authType the authentication type based on the client certificate.
     * @param socket the socket of the client whose certificate chain is being validated.
     */
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // The client variants ignore the socket or engine and perform no endpoint identity check.
        checkClientTrusted(chain, authType);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        checkClientTrusted(chain, authType);
    }

    /**
     * Check a server's array of {@link java.security.cert.X509Certificate}s which is presented in an array to validate the certificate(s) using the delegate <code>CertChainTrustManager</code> and verify the hostname of the server matches the identity in the certificate
     *
     * @param chain the peer certificate chain.
     * @param authType the key exchange algorithm used.
     * @param socket the socket of the server whose certificate chain is being validated.
     */
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // The chain is validated before the hostname, so a chain failure is reported before any
        // identity check runs.
        checkServerTrusted(chain, authType);
        verifySocketIdentity(socket, chain);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine sslEngine) throws CertificateException {
        checkServerTrusted(chain, authType);
        // Same order as the socket variant: chain validation first, then endpoint identity from
        // the engine's parameters.
        verifyEngineIdentity(sslEngine, chain);
    }

    /**
     * Get the sslParameters from the SSLEngine and do hostname verification if applicable.
     *
     * @param engine      the SSLEngine to verify the endpoint identity for
     * @param x509Certificates the peer certificate chain.
     * @throws CertificateException if the identify couldn't be validated
     */
    private void verifyEngineIdentity(SSLEngine engine, X509Certificate[] x509Certificates) throws CertificateException {
        // A null engine fails the trust check instead of skipping hostname verification.
        if (engine == null) {
            throw new CertificateException("The given socket was null so the Endpoint Identity cannot be checked");
        }
        SSLParameters sslParameters = engine.getSSLParameters();
        String endportIdentificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
        // With no endpoint identification algorithm set, only chain validation applies and no
        // hostname is checked.
        if (endportIdentificationAlgorithm == null) {
            return;
        }

        //This could be a SNIHostName from the Server Name Indication extension (SNI)
        //included in the ClientHello.
        String hostname = getSniHostName(sslParameters);

        //Or it might just be the StringName of the endpoint that used to
        //instantiate this session.
        if (hostname == null) {
            // The handshake session is used because this check runs during the handshake. If there
            // is none, the check fails rather than proceeding without a hostname.
            SSLSession sslSession = engine.getHandshakeSession();
            if (sslSession == null) {
                throw new CertificateException("The SSLSession is null");
            }
            // The peer host may be null; it is passed on to the verifier as is.
            hostname = sslSession.getPeerHost();
        }

        verifyEndpointIdentity(endportIdentificationAlgorithm, hostname, x509Certificates);
    }

    /**
     * Get the sslParameters from the SSLSocket and do hostname verification if applicable.
     *
     * @param socket      the socket to verify the endpoint identity for
     * @param x509Certificates the peer certificate chain.
     * @throws CertificateException if the identify couldn't be validated
     */
    private void verifySocketIdentity(Socket socket, X509Certificate[] x509Certificates) throws CertificateException {
        // A null socket makes the socket variant of checkServerTrusted fail even when the chain
        // itself is valid.
        if (socket == null) {
            throw new CertificateException("The given socket was null so the Endpoint Identity cannot be checked");
        }

        // Only an SSLSocket carries SSLParameters. Any other socket type reaches the exception at
        // the end of the method.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            SSLParameters sslParameters = sslSocket.getSSLParameters();
            String endportIdentificationAlgorithm = sslParameters.getEndpointIdentificationAlgorithm();
            if (endportIdentificationAlgorithm == null) {
                return;
            }

            //This could be a SNIHostName from the Server Name Indication extension (SNI)
            //included in the ClientHello.
            String hostname = getSniHostName(sslParameters);

            //Or it might just be the StringName of the endpoint that used to
            //instantiate this session.
            if (hostname == null) {
                SSLSession sslSession = sslSocket.getHandshakeSession();
                if (sslSession == null) {
                    throw new CertificateException("The SSLSession is null");
                }
                hostname = sslSession.getPeerHost();
            }

            verifyEndpointIdentity(endportIdentificationAlgorithm, hostname, x509Certificates);
            // Returning here keeps a successful check from falling through to the non-SSLSocket
            // exception.
            return;
        }
        throw new CertificateException("The given socket is not an SSLSocket so the Endpoint Identity cannot be checked");
    }

    /**
     * Get the Server Name Indication from the SSLParameters if applicable.
     * This only works in Java 7+ but not in Java 6, so it must be done with reflection
     * to support both.
     *
     * @param sslParameters to lookup the Server Name Indication property on
     * @return the SNIHostMame from the server name that was presented by the client or null if not present
     */
    private String getSniHostName(SSLParameters sslParameters) {

        Object sniHostName = null;

        try {
            // An empty server-name list skips the loop and leaves sniHostName null. Any reflective
            // failure lands in the catch below, so the method then returns null and the caller
            // falls back to the handshake peer host.
            List serverNames = (List) Class.forName("javax.net.ssl.SSLParameters").getMethod("getServerNames").invoke(sslParameters, (Object[]) null);
            for (int x = 0; x < serverNames.size(); x++) {
                Object serverName = serverNames.get(x);
                int type = (Integer) Class.forName("javax.net.ssl.SNIServerName").getMethod("getType").invoke(serverName, (Object[]) null);
                // SNI_HOST_NAME is a static field, so the object passed to getInt is ignored.
                Field fld = Class.forName("javax.net.ssl.StandardConstants").getDeclaredField("SNI_HOST_NAME");
                //Server Name Indication only supports one host but the JDK leaves it open to support any number of hosts
                //that is why it must be a list, So this is only going to attempt the first host in the list that is of type SNI_HOST_NAME
                if (fld.getInt(fld) == type) {
                    // getAsciiName exists only on SNIHostName, and a host-name entry may be
                    // another SNIServerName subclass. Rebuilding an SNIHostName from the entry's
                    // encoded bytes makes that call possible.
                    byte[] encoded = (byte[]) Class.forName("javax.net.ssl.SNIHostName").getMethod("getEncoded").invoke(serverName, (Object[]) null);
                    sniHostName = Class.forName("javax.net.ssl.SNIHostName").getConstructor(byte[].class).newInstance(encoded);
                    break;
                }
            }

            if (sniHostName != null) {
                // Only the first entry of host-name type is used; the loop breaks on it.
                String hostName = (String) Class.forName("javax.net.ssl.SNIHostName").getMethod("getAsciiName").invoke(sniHostName, (Object[]) null);
                traceLog.trace("Hostname found using Server Name Indication (SNI): " + hostName);
                return hostName;
            }
        } catch (Exception e) {
            //Not in Java 7 or greater so going to default to using hostname
            traceLog.trace("Could not lookup Hostname using Server Name Indication (SNI): " + e.getMessage(), e, TraceLevel.FINEST);
        }
        return null;
    }

    /**
     * Perform a hostname verification on the hostname and the server certificate chain
     * using an {@link EntrustHostnameVerifier}.
     *
     * @param endportIdentificationAlgorithm the String of the algorithm being tested, only HTTPS and LDAPS are valid
     * @param hostname the hostname to verify
     * @param x509Certificates the array of certificate
     * @throws CertificateException if the algorithm is unknown or the hostname cannot be verified
     */
    private void verifyEndpointIdentity(String endportIdentificationAlgorithm, String hostname, X509Certificate[] x509Certificates) throws CertificateException {
        // Callers already return early on a null algorithm; this keeps the method safe when called
        // directly.
        if (endportIdentificationAlgorithm == null) {
            return;
        } else if (endportIdentificationAlgorithm.equalsIgnoreCase("LDAPS") || endportIdentificationAlgorithm.equalsIgnoreCase("HTTPS")) {
            EntrustHostnameVerifier hostnameVerifier = new EntrustHostnameVerifier();
            // The chain is converted to IAIK certificates for the verifier, and a new verifier is
            // created on every check.
            if (!hostnameVerifier.verifyServer(hostname, Util.convertCertificateChain(x509Certificates))) {
                throw new CertificateException("A problem occurred when trying to verify the remote address: " + hostname);
            }
        } else {
            throw new CertificateException("The Endpoint Identity Algorithm of '" + endportIdentificationAlgorithm + "' is unknown and cannot be validated");
        }
    }
}
