/*
 * Builds a trust manager for the com.sun.net.ssl API from a key store's certificate entries.
 * engineInit copies those entries into iaik certificates and wraps them in
 * JSSEX509TrustManagerExtension, and engineGetTrustManagers hands that manager out once it exists.
 */
package com.solrator.toolkit.x509.jsse;

import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.TrustManagerFactorySpi;

import iaik.x509.X509Certificate;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * This class provides a concrete implementation of the <code>com.sun.net.ssl.TrustManagerFactorySpi</code> class.
 * </p>
 */
public class JSSEX509TrustManagerFactoryExtension extends TrustManagerFactorySpi {

    private TrustManager trustManager = null;

    /**
     * Default constructor
     */
    public JSSEX509TrustManagerFactoryExtension() {
    }

    /* javadoc inherited from TrustManagerFactorySpi abstract class. */
    protected TrustManager[] engineGetTrustManagers() {
        // Null until engineInit completes.
        if (this.trustManager == null) {
            return null;
        }
        return new TrustManager[]{trustManager};
    }

    /* javadoc inherited from TrustManagerFactorySpi abstract class. */
    protected void engineInit(KeyStore keyStore) throws KeyStoreException {
        Vector certs = new Vector();
        Enumeration e = keyStore.aliases();

        while (e.hasMoreElements()) {
            String alias = (String) e.nextElement();

            // Key entries are ignored; only trusted certificate entries are gathered.
            if (keyStore.isCertificateEntry(alias)) {
                certs.addElement(keyStore.getCertificate(alias));
            }
        }

        X509Certificate[] certsArray = new X509Certificate[certs.size()];

        for (int i = 0; i < certsArray.length; i++) {
            try {
                // Each certificate is re-encoded into the iaik class; a parse failure becomes a
                // KeyStoreException and leaves any earlier manager in place.
                certsArray[i] = new X509Certificate(((java.security.cert.X509Certificate) certs.elementAt(i)).getEncoded());
            } catch (CertificateException ex) {
                throw new KeyStoreException(ex.toString());
            }
        }

        trustManager = new JSSEX509TrustManagerExtension(certsArray);

    }

}
