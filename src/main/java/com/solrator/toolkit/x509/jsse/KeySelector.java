package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.SecureStringBuffer;

import iaik.utils.Util;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * <p>
 * This class acts as a helper class to get the instances from the keystore by an alias.
 * </p>
 */
class KeySelector {

    // These are the keystore aliases
    private static final String SIGNING_ALIAS = "signingKey";
    private static final String DECRYPTION_ALIAS = "decryptionKey";

    private static final String SIGNING_KEY_ALIAS = "signingKey";

    private X509Certificate[] chain = null;
    private PrivateKey privateKey = null;

    private KeyStore keyStore = null;

    private SecureStringBuffer password = null;

    /*
     * The java trace log instance.
     */
    private static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.JSSEX509KeyManager", "JSSEX509KeyManager");

    /**
     * Constructs a helper that uses the given certificate chain and private key.
     *
     * @param certchain
     * Certificate chain to be used during SSL client authentication.
     *
     * @param key
     * Private key to be used during SSL client authentication.
     *
     * @exception java.security.cert.CertificateException
     * Certificate chain contains certificates that are not X.509 compliant.
     */
    KeySelector(java.security.cert.Certificate[] certchain, PrivateKey key) throws CertificateException {
        chain = new X509Certificate[certchain.length];
        for (int i = 0; i < chain.length; i++) {
            if (!(certchain[i] instanceof X509Certificate)) {
                throw new CertificateException("X.509 Certificates required.");
            }
            chain[i] = (X509Certificate) certchain[i];
        }

        privateKey = key;
    }

    /**
     * Constructs a helper that is configured via a <code>java.security.KeyStore</code>
     *
     * @param keyStore
     * A <code>java.security.KeyStore</code> that has already been loaded.
     */
    KeySelector(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * Constructs a configurable helper that is configured via a <code>java.security.KeyStore</code>
     *
     * @param keyStore
     * A <code>KeyStore</code> that has already been loaded.
     * @param password
     * The password used to read private keys from the key store; may be <code>null</code>
     *
     */
    KeySelector(KeyStore keyStore, char[] password) throws KeyStoreException {
        this.keyStore = keyStore;
        if (password != null) {
            this.password = new SecureStringBuffer(password);
        }

        // If no password is supplied, getPrivateKey falls back to the system property.

        // Lets check we have the minimal keystore configuration needed.
        String decryptAlias = findAlias(keyStore, DECRYPTION_ALIAS);
        String signingAlias = findAlias(keyStore, SIGNING_ALIAS);

        if ((decryptAlias == null) && (signingAlias == null)) {
            throw new KeyStoreException("The supplied keystore is not configured correctly, it must contain the 'decryptionKey' alias and the 'signingKey' alias");
        }
        if ((decryptAlias == null) || (signingAlias == null)) {
            StringBuffer msg = new StringBuffer();
            msg.append("The supplied keystore does not contain ");
            if (decryptAlias == null) {
                msg.append(" the 'decryptionKey' alias");
            }
            if (signingAlias == null) {

                msg.append(" the 'signingKey' alias");
            }
            traceLog.trace("Warning: " + msg.toString());
        }
    }

    /**
     * <p>
     * Get the client authentication aliases supported.
     * </p>
     *
     * @param keyType
     * The type of key required (e.g. 'RSA') or <code>null</code> if no keyType preference.
     * @param issuers
     * Array of allowed issuers (certificate CA) or <code>null</code> if no issuer preference.
     *
     * @return An array of key store aliases to choose from.
     */
    String[] getClientAliasList(String keyType, Principal[] issuers) {

        // Without a keystore, always return 'RSA'
        if (this.keyStore == null) {
            return new String[]{"RSA"};
        }

        ArrayList list = new ArrayList();

        try {
            if (this.keyStore.containsAlias(SIGNING_ALIAS)) {
                list.add(SIGNING_ALIAS);
            }
        } catch (KeyStoreException err) {
            // if any exceptions are thrown then lets not throw any.
        }
        return (String[]) list.toArray(new String[0]);
    }

    /**
     * <p>
     * Get the signing alias to be used.
     * </p>
     *
     * @param keyType
     * The type of key required (e.g. 'RSA') or <code>null</code> if no keyType preference.
     * @param issuers
     * Array of allowed issuers (certificate CA) or <code>null</code> if no issuer preference.
     *
     * @return The key store alias of the signing certificate to use.
     */
    String getSigningAlias(String keyType, Principal[] issuers) {

        // If no keystore set, always return 'RSA', so that getPrivateKey is
        // eventually called
        if (this.keyStore == null) {
            return "RSA";
        }

        return SIGNING_ALIAS;
    }

    /**
     * <p>
     * Get the server authentication aliases supported.
     * </p>
     *
     * @param keyType
     * The type of key required (e.g. "RSA") or <code>null</code> if no keyType preference.
     * @param issuers
     * Array of allowed issuers (certificate CA) or <code>null</code> if no issuer preference.
     *
     * @return An array of key store aliases to choose from.
     */
    String[] getServerAliasList(String keyType, Principal[] issuers) {

        // If no keystore set, always return 'RSA'
        if (this.keyStore == null) {
            return new String[]{"RSA"};
        }

        ArrayList list = new ArrayList();

        try {
            if (this.keyStore.containsAlias(DECRYPTION_ALIAS)) {
                list.add(DECRYPTION_ALIAS);
            }
            if (this.keyStore.containsAlias(SIGNING_ALIAS)) {
                list.add(SIGNING_ALIAS);
            }

        } catch (KeyStoreException e) {
            // Having exceptions are not good, just return what we have already
        }

        return (String[]) list.toArray(new String[0]);
    }

    /**
     * <p>
     * Get an alias that should be used to locate the keys and certificates for server authentication.
     * </p>
     *
     * @param keyType
     * The type of key required (e.g. "RSA").
     * @param issuers
     * Array of allowed issuers (certificate CA) or <code>null</code> if no issuer preference.
     *
     * @return The key store alias of the key to use, or <code>null</code> if no server authentication is available.
     */
    String selectKeyAlias(String keyType, Principal[] issuers) {

        // If no keystore set, always return 'RSA', so that getPrivateKey is
        // eventually called
        if (this.keyStore == null) {
            return "RSA";
        }

        // Return decryption key if requesting RSA, and signing key if requesting DSA
        if (keyType.equalsIgnoreCase("RSA")) {
            return findAlias(this.keyStore, DECRYPTION_ALIAS);
        } else if (keyType.equalsIgnoreCase("DSA")) {
            // The signing key is only usable if it is not a confined key.
            PrivateKey key = getPrivateKey(SIGNING_ALIAS);
            if ((key != null) && (!key.getClass().getName().equals("com.solrator.toolkit.security.provider.ConfinedKey"))) {
                return SIGNING_ALIAS;
            }
            return null;
        } else {
            return findAlias(this.keyStore, DECRYPTION_ALIAS);
        }
    }

    /**
     * Find the supplied alias in the keystore.
     *
     * @param store
     * The store to do the search in.
     * @param alias
     * The name to search for.
     * @return The alias if the store contains it, otherwise <code>null</code>.
     */
    private String findAlias(KeyStore store, String alias) {

        if (store == null) {
            return null;
        }
        try {
            if (store.containsAlias(alias)) {
                return alias;
            }
            return null;
        } catch (KeyStoreException e) {
            return null;
        }
    }

    /**
     * Return a certificate chain for the selected alias.
     *
     * @param alias
     * The alias for the certificate chain required
     * @return A chain of X509 certificates corresponding to the supplied alias, or <code>null</code> is there is no matching entry
     */
    X509Certificate[] getCertificateChain(String alias) {
        // Is the key store set, i.e. is this a configurable manager?
        if (this.keyStore == null) {
            // Just send back the existing cert chain as supplied by the constructor.
            return chain;
        } else {
            try {
                // It is possible the entry is not a key pair.
                return Util.convertCertificateChain(this.keyStore.getCertificateChain(alias));
            } catch (Exception error) {
                // This method cannot throw an exception, so just return a null value if there is some type of error raised.
                return null;
            }

        }
    }

    /**
     * Get the private key for the associated alias.
     *
     * @param alias
     * The alias to retrieve the key for.
     * @return A private key corresponding to the supplied alias, or <code>null</code> is there is no matching entry or there was an <code>Exception</code> raised.
     */
    PrivateKey getPrivateKey(String alias) {
        // Is the key store set, i.e. is this a configurable manager?
        if (this.keyStore == null) {
            return this.privateKey;
        } else {
            // Use the supplied password, otherwise the password from the system properties,
            // otherwise an empty password.
            char[] password = new char[0];
            if (this.password != null) {
                password = this.password.toCharArray();
            } else {
                String systemPassword = System.getProperty("javax.net.ssl.keyStorePassword");
                if (systemPassword != null) {
                    password = systemPassword.toCharArray();
                }
            }
            try {
                return (PrivateKey) this.keyStore.getKey(alias, password);
            } catch (Exception error) {
                // This method cannot throw an exception, so just return a null value if there is some type of error raised.
                return null;
            }
        }

    }

    /**
     * Choose a single alias for dynamic client authentication.
     *
     * @param keyType
     * The types of key accepted; the first one is used.
     * @param issuers
     * Array of allowed issuers (certificate CA) or <code>null</code> if no issuer preference.
     * @param socket
     * The socket in use.
     *
     * @return The chosen key store alias.
     */
    String chooseClientAlias(String keyType[], Principal[] issuers, Socket socket) {
        return getSigningAlias(keyType[0], issuers);
    }

    /**
     * Choose a single alias for dynamic server authentication.
     *
     * @param keyType
     * The type of key required (e.g. "RSA").
     * @param issuers
     * Array of allowed issuers (certificate CA) or <code>null</code> if no issuer preference.
     * @param socket
     * The socket in use.
     *
     * @return The chosen key store alias or <code>null</code> for no dynamic server authentication.
     */
    String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return selectKeyAlias(keyType, issuers);
    }
}
