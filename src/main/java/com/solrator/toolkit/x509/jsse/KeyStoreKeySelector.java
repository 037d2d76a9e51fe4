/*
 * Supplies aliases, certificate chains and private keys for TLS key selection from one of two
 * sources: a fixed chain and key, or a KeyStore. With no KeyStore, every alias query answers the
 * literal "RSA", and the chain and key getters return the stored pair whatever alias is passed.
 * With a KeyStore, only the fixed names "signingKey" and "decryptionKey" are offered: clients get
 * just the signing alias, while servers get the decryption alias first. The constructor used
 * decides the mode, since keyStore stays null otherwise.
 */
package com.solrator.toolkit.x509.jsse;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

class KeyStoreKeySelector {

    private static final String signingKeyAlias =  "signingKey";
    private static final String decryptionKeyAlias =  "decryptionKey";
    private static final String defaultSigningKeyAlias = "signingKey" ;


    private X509Certificate[] certificateChain = null;
    private PrivateKey privateKey = null;
    private KeyStore keyStore = null;

    /**
     * The chain keeps the input order, and every entry must be an X509Certificate or the whole
     * constructor fails; the key itself is stored unchecked.
     */
    KeyStoreKeySelector(Certificate[] certificates,  PrivateKey privateKey) throws CertificateException {
        certificateChain = new X509Certificate[certificates.length];
        for (int i = 0; i < certificateChain.length; i++) {
            if (certificates[i] instanceof X509Certificate) {
                certificateChain[i] = (X509Certificate) certificates[i];
            } else {
                throw new CertificateException("X.509 Certificates required.");
            }
        }
        this.privateKey = privateKey;
    }

    KeyStoreKeySelector(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    /**
     * keyType and issuers are ignored; a KeyStoreException returns the list as built so far, so
     * the result may be empty.
     */
    String [] getClientAliases(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return new String[]{"RSA"};
        }
        ArrayList clientAliases = new ArrayList();
        try {
            if (keyStore.containsAlias(signingKeyAlias)) {
                clientAliases.add(signingKeyAlias);
            }
        } catch (KeyStoreException e) {
        }
        return (String [])clientAliases.toArray(new String[0]);
    }

    String chooseClientAlias(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return "RSA";
        }
        return signingKeyAlias;
    }



    String [] getServerAliases(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return new String[]{"RSA"};
        }
        ArrayList serverAliases = new ArrayList();
        try {
            if (keyStore.containsAlias(decryptionKeyAlias)) {
                serverAliases.add(decryptionKeyAlias);
            }
            if (keyStore.containsAlias(signingKeyAlias)) {
                serverAliases.add(signingKeyAlias);
            }
        } catch (KeyStoreException e) {
        }
        return (String [])serverAliases.toArray(new String[0]);
    }


    /**
     * RSA maps to the decryption alias, and any type other than RSA or DSA falls through to it as
     * well. For DSA, null is returned when the signing key is missing or its runtime class name
     * equals the given ConfinedKey class name.
     */
    String  chooseServerAlias(String keyType, Principal[] issuers) {
        if (keyStore == null) {
            return "RSA";
        }
        if (keyType.equalsIgnoreCase("RSA")) {
            return decryptionKeyAlias;
        } else if (keyType.equalsIgnoreCase("DSA")) {
            PrivateKey privateKey = getPrivateKey(signingKeyAlias);
            if (privateKey == null || privateKey.getClass().getName().equals("com.solrator.toolkit.security.provider.ConfinedKey")) {
                return null;
            } else {
                return signingKeyAlias;
            }
        }
        return decryptionKeyAlias;
    }

    /**
     * Null is returned when the alias has no chain or when any exception occurs, including a
     * failed cast of the returned array.
     */
    X509Certificate[] getCertificateChain(String keyAlias) {
        if (keyStore == null) {
            return certificateChain;
        }
        try {
            return (X509Certificate[])keyStore.getCertificateChain(keyAlias);
        } catch (Exception e) {
        }
        return null;
    }


    PrivateKey  getPrivateKey(String keyAlias) {
        if (keyStore == null) {
            return privateKey;
        }
        try {
            // Keys are read with an empty password; any failure yields null.
            return (PrivateKey)keyStore.getKey(keyAlias, new char[]{});
        } catch (Exception e) {
        }
        return null;
    }

    String  chooseClientAliasForKeyTypes(final String[] keyTypes,
                final Principal[] issuers,
                final Socket socket) {
         // Only keyTypes[0] is passed on, so an empty array throws; the socket is unused.
         return chooseClientAlias(keyTypes[0], issuers);
    }

    String  chooseServerAliasForKeyType(final String keyType,
                final Principal[] issuers,
                final Socket socket){
         return chooseServerAlias(keyType, issuers);
    }


}
