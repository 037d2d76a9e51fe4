/*
 * Answers JSSE key manager queries from one of two sources: a fixed certificate chain with its
 * private key, or a KeyStore read by alias. Each query method checks whether keyStore is null to
 * pick the source. With no store, alias queries answer "RSA", and chain and key lookups ignore the
 * alias. With a store, client selection uses the signing alias and server selection depends on the
 * key type. Store lookup failures are caught and come back as null or empty results.
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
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

import javax.net.ssl.SSLEngine;

class JSSEKeyManagerDelegate {
    private static final String SIGNING_KEY_ALIAS = "signingKey";
    private static final String DECRYPTION_KEY_ALIAS = "decryptionKey";
    /**
     * Holds the same text as SIGNING_KEY_ALIAS, so both constants name the same store entry.
     */
    private static final String SIGNING_ALIAS = "signingKey";

    /**
     * Used only when keyStore is null; the KeyStore constructors leave this chain and privateKey
     * null.
     */
    private X509Certificate[] certificateChain = null;
    private PrivateKey privateKey = null;

    private KeyStore keyStore = null;
    /**
     * When null, getPrivateKey reads the javax.net.ssl.keyStorePassword system property at each
     * call.
     */
    private SecureStringBuffer password = null;

    private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.JSSEX509KeyManager", "JSSEX509KeyManager");    

    /**
     * Throws CertificateException at the first element that is not an X.509 certificate. Element
     * order is kept, so the user's verification certificate that the wrapper places at index 0
     * stays first.
     */
    JSSEKeyManagerDelegate(java.security.cert.Certificate[] certificate,
            final PrivateKey privateKey) throws CertificateException {
        this.certificateChain = new X509Certificate[certificate.length];
        for (int i = 0; i < certificateChain.length; i++) {
            if (!(certificate[i] instanceof X509Certificate)) {
                throw new CertificateException("X.509 Certificates required.");
            }
            this.certificateChain[i] = (X509Certificate) certificate[i];
        }
        this.privateKey = privateKey;
    }

    /**
     * No alias check happens here, so a store missing both aliases is accepted and fails only at
     * lookup time.
     */
    JSSEKeyManagerDelegate(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    JSSEKeyManagerDelegate(KeyStore keyStore, final char[] password) throws KeyStoreException {
        this.keyStore = keyStore;
        if (password != null) {
            this.password = new SecureStringBuffer(password);
        }
        String decryptionAlias = findAlias(keyStore, DECRYPTION_KEY_ALIAS);
        String signingAlias = findAlias(keyStore, SIGNING_KEY_ALIAS);
        // Throws only when both aliases are missing. When just one is missing, construction
        // succeeds and a trace warning is logged; for a store holding only "signingKey" the
        // message names the 'decryptionKey' alias.
        if ((decryptionAlias == null) && (signingAlias == null)) {
            throw new KeyStoreException("The supplied keystore is not configured correctly, it must contain the 'decryptionKey' alias and the 'signingKey' alias");
        }
        if ((decryptionAlias == null) || (signingAlias == null)) {
            StringBuffer sb = new StringBuffer();
            sb.append("The supplied keystore does not contain ");
            if (decryptionAlias == null) {
                sb.append(" the '" + DECRYPTION_KEY_ALIAS + "' alias");
            }
            if (signingAlias == null) {
                sb.append(" the '" + SIGNING_KEY_ALIAS + "' alias");
            }
            log.trace("Warning: " + sb.toString());
        }
    }

    /**
     * keyType and issuers are ignored. With a store, the result holds at most the signing alias,
     * and is empty if that alias is absent or the store throws.
     */
    String[] clientAliases(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return new String[] { "RSA" };
        } else {
            ArrayList clientAliases = new ArrayList();
            try {
                if (keyStore.containsAlias(SIGNING_ALIAS)) {
                    clientAliases.add(SIGNING_ALIAS);
                }
            } catch (KeyStoreException e) {
            }
            return (String[]) clientAliases.toArray(new String[0]);
        }
    }

    /**
     * Returns the signing alias without checking that the store contains it.
     */
    String defaultClientAlias(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return "RSA";
        } else {
            return SIGNING_ALIAS;
        }
    }

    /**
     * Decryption alias comes first, then signing. If the second check throws, the entries already
     * added are still returned.
     */
    String[] serverAliases(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return new String[] { "RSA" };
        } else {
            ArrayList serverAliases = new ArrayList();
            try {
                if (keyStore.containsAlias(DECRYPTION_KEY_ALIAS)) {
                    serverAliases.add(DECRYPTION_KEY_ALIAS);
                }
                if (keyStore.containsAlias(SIGNING_ALIAS)) {
                    serverAliases.add(SIGNING_ALIAS);
                }
            } catch (KeyStoreException e) {
            }
            return (String[]) serverAliases.toArray(new String[0]);
        }
    }

    /**
     * Example: "RSA" yields "decryptionKey" if present, else null. "DSA" yields "signingKey" only
     * when its key loads and is not a ConfinedPrivateKey. Any other type falls back to the
     * decryption alias. A null keyType throws NullPointerException once a store is set.
     */
    String serverAlias(String keyType, Principal[] issuers) {
        if (this.keyStore == null) {
            return "RSA";
        } else if (keyType.equalsIgnoreCase("RSA")) {
            return findAlias(keyStore, DECRYPTION_KEY_ALIAS);
        } else if (keyType.equalsIgnoreCase("DSA")) {
            PrivateKey key = getPrivateKey(SIGNING_KEY_ALIAS);
            if ((key == null) || (key instanceof ConfinedPrivateKey)) {
                return null;
            } else {
                return SIGNING_KEY_ALIAS;
            }
        } else {
            return findAlias(keyStore, DECRYPTION_KEY_ALIAS);
        }
    }

    private String findAlias(KeyStore keyStore, String alias) {
        String foundAlias = null;
        if (keyStore == null) {
            return null;
        }
        try {
            if (keyStore.containsAlias(alias)) {
                foundAlias = alias;
            }
        } catch (KeyStoreException e) {

        }
        return foundAlias;
    }

    /**
     * Without a store, the constructor's chain is returned for any alias. A failed store read or
     * conversion gives null.
     */
    X509Certificate[] getCertificateChain(String alias) {
        if (keyStore == null) {
            return this.certificateChain;
        } else {
            try {
                java.security.cert.Certificate[] chain = keyStore.getCertificateChain(alias);
                return Util.convertCertificateChain(chain);
            } catch (Exception e) {
                return null;
            }
        }
    }

    PrivateKey getPrivateKey(String alias) {
        if (this.keyStore == null) {
            return this.privateKey;
        } else {
            // Password precedence: the constructor password, then the system property, then an
            // empty array.
            char[] passwordChar = new char[0];
            if (password != null) {
                passwordChar = password.toCharArray();
            } else {
                String keyPassword = System.getProperty("javax.net.ssl.keyStorePassword");
                if (keyPassword != null) {
                    passwordChar = keyPassword.toCharArray();
                }
            }
            try {
                return (PrivateKey) keyStore.getKey(alias, passwordChar);
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Only keyType[0] is consulted, so an empty array throws ArrayIndexOutOfBoundsException; the
     * socket plays no part.
     */
    String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return defaultClientAlias(keyType[0], issuers);
    }

    String chooseEngineClientAlias(String[] keyType, Principal[] issuers,
            SSLEngine engine) {
        return defaultClientAlias(keyType[0], issuers);
    }

    /**
     * Socket and engine are ignored, so both server choices give the same alias.
     */
    String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return serverAlias(keyType, issuers);
    }

    String chooseEngineServerAlias(String keyType, Principal[] issuers,
            SSLEngine engine) {
        return serverAlias(keyType, issuers);
    }
}
