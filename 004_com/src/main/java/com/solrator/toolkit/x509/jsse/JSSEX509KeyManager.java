package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.User;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;

import iaik.x509.X509Certificate;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/**
 * Forwards every call to the delegate. The delegate serves either a fixed chain and key or entries
 * read from a KeyStore, depending on which constructor was used.
 */
public class JSSEX509KeyManager extends X509ExtendedKeyManager implements X509KeyManager {

    private JSSEKeyManagerDelegate delegate = null;

    /**
     * Creates an X509KeyManager using certificate and private key.
     * 
     * @param certificate
     *            An (trusted) certificate chain that must match the key pair.
     *            The caller MUST make sure that the certificate and key pair
     *            match.
     * @param privateKey
     *            The private key associated with the certificate. The caller
     *            MUST make sure that the certificate and key pair match.
     * @exception java.security.cert.CertificateException
     *                is thrown if a certificate is not an X.509 certificate.
     */
    public JSSEX509KeyManager(java.security.cert.Certificate[] certificate,
            final PrivateKey privateKey) throws CertificateException {
        // The delegate copies the entries into its own array and rejects any that are not X.509. A
        // null array raises NullPointerException. The key is never checked against the
        // certificate.
        delegate = new JSSEKeyManagerDelegate(certificate, privateKey);
    }

    /**
     * Create an X509KeyManager using the designated keyStore.
     * 
     * The supplied keyStore must be set up as follows: (1) It should have an
     * alias "decryptionKey", which should be associated with a key pair and
     * certificate that can be used for encryption (used if an operation
     * requires that the stored key pair be an encryption key pair).
     * (2) It should have an alias "signingKey", which should be associated with
     * a key pair and certificate that can be used for digital signatures
     * (used if an operation requires that the stored key pair be a
     * signing key pair). (3) It should have protection parameters that allow to
     * read the protected private key using the method
     * java.security.KeyStore.getKey().
     * 
     * This version of the constructor assumes the password is configured using
     * the system property javax.net.ssl.keyStorePassword.
     * 
     * @param keyStore
     *            The KeyStore from which this key manager will use to extract
     *            the certificates and keys. MUST be configured as described
     *            above.
     * 
     * @see java.security.KeyStore
     */
    public JSSEX509KeyManager(KeyStore keyStore) {
        // Unlike the two-argument form, this does not check for either alias. The key password is
        // read from the system property each time a key is fetched.
        delegate = new JSSEKeyManagerDelegate(keyStore);
    }

    /**
     * Create an X509KeyManager using the designated key store.
     * 
     * The supplied key store must be set up as follows: (1) It should have an
     * alias "decryptionKey", which should be associated with a key pair and
     * certificate that can be used for encryption (used if an operation
     * requires that the stored key pair be a encryption key pair).
     * (2) It should have an alias "signingKey", which should be associated with
     * a key pair and certificate that can be used for digital signatures
     * (used if an operation requires that the stored key pair be a
     * signing key pair). (3) It should have protection parameters that allow to
     * read the protected private key using the method
     * java.security.KeyStore.getKey().
     * 
     * This version of the constructor accepts the password used to protect and
     * associate with the key store.
     * 
     * @param keyStore
     *            The KeyStore from which to extract the certificates and keys
     *            from. MUST be configured as above.
     * @param password
     *            The password for the private key
     * @exception java.security.KeyStoreException
     *                is thrown if the KeyStore contains neither of the two
     *                aliases.
     */
    public JSSEX509KeyManager(KeyStore keyStore, final char[] password)
            throws KeyStoreException {
        // Throws only when both aliases are missing; a single missing alias is only traced.
        delegate = new JSSEKeyManagerDelegate(keyStore, password);
    }

    /**
     * Creates an X509KeyManager using a logged-in User.
     * Note: the user is not consumed by this operation.
     * 
     * @param user
     *            logged-in user.
     * @exception com.solrator.toolkit.exceptions.UserNotLoggedInException
     *                is thrown if the user specified is not logged in.
     * @throws java.security.cert.CertificateException
     * @throws com.solrator.toolkit.exceptions.UserFatalException
     */
    public JSSEX509KeyManager(final User user)
            throws UserNotLoggedInException, CertificateException, UserFatalException {
        if (user == null) {
            throw new IllegalArgumentException(
                    "An Entrust user is required (cannot be null)");
        }
        // construct a java.security.Certificate array
        X509Certificate[] userChain = user.getCaCertificateChain();
        // The chain is the verification certificate followed by the user's CA chain in the order
        // returned. A CA chain of two certificates gives an array of three.
        java.security.cert.X509Certificate[] chain = new java.security.cert.X509Certificate[userChain.length + 1];
        chain[0] = user.getVerificationCertificate();
        for (int i = 0; i < userChain.length; i++) {
            chain[i + 1] = (userChain[i]);
        }

        // The TLS key is the one paired with the verification certificate.
        PrivateKey privateKey = user.getUserPrivateKey(user.getVerificationCertificate());
        delegate = new JSSEKeyManagerDelegate(chain, privateKey);
    }

    /*
     * This method returns the matching array of clients aliases, supported by
     * this JSSEX509KeyManager.
     * 
     * @see javax.net.ssl.X509KeyManager#getClientAliases(java.lang.String,
     *      java.security.Principal[])
     */
    public String[] getClientAliases(String keyType, Principal[] issuers) {
        // In fixed-key mode the result is always the single alias "RSA", whatever the key type or
        // issuers.
        return delegate.clientAliases(keyType, issuers);
    }

    /*
     * This method returns the matching array of server aliases, supported by
     * this JSSEX509KeyManager.
     * 
     * @see javax.net.ssl.X509KeyManager#getServerAliases(java.lang.String,
     *      java.security.Principal[])
     */
    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return delegate.serverAliases(keyType, issuers);
    }

    /*
     * Returns the certificate chain associated which the currently configured
     * key material - based on the specified alias.
     * 
     * @See javax.net.ssl.X509KeyManager#getCertificateChain(java.lang.String)
     */
    public java.security.cert.X509Certificate[] getCertificateChain(String alias) {
        return delegate.getCertificateChain(alias);
    }

    /**
     * Returns null, not an exception, when the keystore cannot supply the key.
     */
    public PrivateKey getPrivateKey(String alias) {
        return delegate.getPrivateKey(alias);
    }

    /*
     * Returns the client alias chosen for the first of the given key types.
     * 
     * @see
     * javax.net.ssl.X509ExtendedKeyManager#chooseClientAlias(java.lang.String[]
     * , java.security.Principal[], java.net.Socket)
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers,
            Socket socket) {
        // Only the first key type is consulted, and issuers and socket are ignored. An empty
        // keyType array raises ArrayIndexOutOfBoundsException.
        return delegate.chooseClientAlias(keyType, issuers, socket);
    }

    /*
     * Returns the client alias chosen for the first of the given key types.
     * 
     * @see
     * javax.net.ssl.X509ExtendedKeyManager#chooseEngineClientAlias(java.lang
     * .String[], java.security.Principal[], javax.net.ssl.SSLEngine)
     */
    public String chooseEngineClientAlias(String[] keyType,
            Principal[] issuers, SSLEngine engine) {
        return delegate.chooseEngineClientAlias(keyType, issuers, engine);
    }

    /*
     * Returns the server alias chosen for the given key type.
     * 
     * @As per the X509KeyManager#chooseServerAlias(java.lang.String,
     * java.security.Principal[], java.net.Socket)
     */
    public String chooseServerAlias(String keyType, Principal[] issuers,
            Socket socket) {
        // Alias choice depends on keyType alone; issuers and socket are ignored.
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    /*
     * Returns the server alias chosen for the given key type.
     * 
     * @see
     * javax.net.ssl.X509ExtendedKeyManager#chooseEngineServerAlias(java.lang
     * .String, java.security.Principal[], javax.net.ssl.SSLEngine)
     */
    public String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine engine) {
        return delegate.chooseEngineServerAlias(keyType, issuers, engine);
    }
}
