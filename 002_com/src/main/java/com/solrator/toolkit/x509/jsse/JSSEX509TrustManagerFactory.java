/*
 * Builds the trust manager that JSSE gets from this factory, using either a supplied key store,
 * the JVM-wide trust store named by system properties, or a parameters object that also carries a
 * directory and client settings. All init paths go through configure, which fills the single
 * trustManager field. An EntrustKeyStore is trusted through its attached user. Any other store has
 * its certificate entries copied into a list of roots, and the store's type picks the checking
 * strategy. engineGetTrustManagers returns null until an init call has set the field.
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * <p>
 * This class provides a concrete implementation of the <code>javax.net.ssl.TrustManagerFactorySpi</code> class.
 * </p>
 */
public class JSSEX509TrustManagerFactory extends TrustManagerFactorySpi {

    /**
     * Assigned only inside configure, so it keeps its previous value, or null, if an init call
     * throws.
     */
    private TrustManager trustManager = null;

    /**
     * Default constructor
     */
    public JSSEX509TrustManagerFactory() {
    }

    /* javadoc inherited from TrustManagerFactorySpi abstract class. */
    protected TrustManager[] engineGetTrustManagers() {
        // Before any successful init there is no manager, so null is returned instead of an array
        // holding a null element.
        if (this.trustManager == null) {
            return null;
        }
        return new TrustManager[]{trustManager};
    }

    /* javadoc inherited from TrustManagerFactorySpi abstract class. */
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        // A null store falls back to the JVM-wide trust store settings rather than failing.
        if (keyStore == null) {
            keyStore = loadDefaultTrustStore();
        }
        configure(keyStore, null, null);
    }

    private static KeyStore loadDefaultTrustStore() throws KeyStoreException {
        String path = System.getProperty("javax.net.ssl.trustStore");
        // Only the location property is required; the password and type properties are optional.
        if (path == null) {
            throw new KeyStoreException("JVM setting specifying a truststore location is not configured: javax.net.ssl.trustStore");
        }
        String password = System.getProperty("javax.net.ssl.trustStorePassword");
        // When javax.net.ssl.trustStoreType is unset, KeyStore.getDefaultType() is used.
        KeyStore defaultStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            // An unset password property loads the store with a null password.
            defaultStore.load(in, password == null ? null : password.toCharArray());
        } catch (IOException ex) {
            // engineInit can only declare KeyStoreException, so I/O and security failures are
            // rewrapped, keeping just the original's toString text.
            throw new KeyStoreException(ex.toString());
        } catch (GeneralSecurityException ex) {
            throw new KeyStoreException(ex.toString());
        } finally {
            // The file stream is closed whether loading succeeds or fails, and an error on close
            // is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return defaultStore;
    }

    private void configure(KeyStore keyStore, LdapDirectory directory, ClientSettings clientSettings) throws KeyStoreException {
        if (keyStore instanceof EntrustKeyStore) {
            try {
                trustManager = new JSSEX509TrustManager(((EntrustKeyStore) keyStore).getUser());
            } catch (UserNotLoggedInException e) {
                throw new KeyStoreException("The Entrust user that this key store is attached to is not logged in");
            }
        } else {

            // Else copy over the certs in the configured keystore so they can be used to validate the chain.
            Vector certs = new Vector();
            // Only certificate entries become roots; key entries and their chains are skipped.
            Enumeration e = keyStore.aliases();
            while (e.hasMoreElements()) {
                String alias = (String) e.nextElement();
                if (keyStore.isCertificateEntry(alias)) {
                    certs.addElement(keyStore.getCertificate(alias));
                }
            }
            X509Certificate[] certsArray = new X509Certificate[certs.size()];
            for (int i = 0; i < certsArray.length; i++) {
                try {
                    // Each certificate is re-read from its encoded bytes into the iaik certificate
                    // class; a parse failure aborts configuration as a KeyStoreException.
                    certsArray[i] = new X509Certificate(((java.security.cert.X509Certificate) certs.elementAt(i)).getEncoded());
                } catch (CertificateException ex) {
                    throw new KeyStoreException(ex.toString());
                }
            }
            // The store's type decides the strategy: a type equal to "Entrust", ignoring case,
            // makes the trust manager try a certificate verifier, while a "JKS" store, for
            // example, gets plain comparison against the collected roots.
            trustManager = new JSSEX509TrustManager(certsArray, keyStore.getType(), directory, clientSettings);
        }
    }

    /* javadoc inherited from TrustManagerFactorySpi abstract class. */
    protected void engineInit(ManagerFactoryParameters params) throws InvalidAlgorithmParameterException {
        // Any other parameters type, null included, is rejected.
        if (params instanceof JSSEEntrustManagerFactoryParameters) {
            JSSEEntrustManagerFactoryParameters p = (JSSEEntrustManagerFactoryParameters) params;
            KeyStore keyStore = p.getKeyStore();
            ClientSettings clientSettings = p.getClientSettings();
            LdapDirectory directory = p.getDirectory();
            try {
                configure(keyStore, directory, clientSettings);
            } catch (KeyStoreException e) {
                throw new InvalidAlgorithmParameterException("Problem occured when setting up the keystore: " + e.getMessage());
            }

        } else {
            throw new InvalidAlgorithmParameterException("The ManagerFactoryParameters must be of type JSSEEntrustManagerFactoryParameters");
        }
    }
}
