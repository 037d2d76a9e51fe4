/*
 * A JSSE trust manager factory that builds one JSSEX509TrustManager from a key store. engineInit
 * accepts either a KeyStore or a JSSEEntrustManagerFactoryParameters holding a key store, LDAP
 * directory and client settings. A null KeyStore, or parameters of any other type, falls back to
 * the trust store named by the javax.net.ssl.trustStore system property. initTrustManager then
 * branches: the toolkit's own key store hands over its logged-in user, while any other key store
 * has its trusted-certificate entries re-parsed as iaik certificates. engineGetTrustManagers
 * returns null until an init succeeds, and each later init replaces the manager.
 */
package com.solrator.toolkit.x509.jsse;

import com.solrator.toolkit.credentials.EntrustKeyStore;
import com.solrator.toolkit.exceptions.UserNotLoggedInException;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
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
 * This class is the implementation of the JSSEX509TrustManagerFactory.
 * It may be initialized by calling
 * TrustManagerFactory.init(KeyStore), or TrustManagerFactory.init(ManagerFactoryParameters).<BR>
 *
 * This class wraps the JSSEX509TrustManager class.
 */
public class JSSEX509TrustManagerFactory extends TrustManagerFactorySpi {
   /**
    * The TrustManager being created.
    */
  private TrustManager trustManager = null;

  /**
   * Standard JSSE system property that gives the path of the fallback trust store file.
   */
  private static final String TRUST_STORE_PROPERTY = "javax.net.ssl.trustStore";

  /**
   * Optional; when unset, the fallback store is loaded with a null password.
   */
  private static final String TRUST_STORE_PASSWORD_PROPERTY = "javax.net.ssl.trustStorePassword";

  /**
   * The Entrust TraceLog for debugging purposes
   */
  static TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.x509.jsse.JSSEX509TrustManagerFactory",
                                                                               "JSSEX509TrustManagerFactory");

  /**
   * Construct a trust manager factory
   */
  public JSSEX509TrustManagerFactory () {
  }

  /**
   * Returns the trust manager(s).
   *
   * @return TrustManager[] an array containing the TrustManager
   */
  protected TrustManager[] engineGetTrustManagers () {
    // Before any successful init, callers get null rather than an empty array.
    if (trustManager == null) {
      return null;
    }

    // The result always holds exactly one manager.
    TrustManager[] trustManagers = new TrustManager[1];
    trustManagers[0] = trustManager;

    return trustManagers;
  }

  /**
   * Initialize the trust manager(s) using a KeyStore.
   *
   * @param keyStore the key store to be used
   * @throws java.security.KeyStoreException
   */
  protected void engineInit (final KeyStore keyStore) throws KeyStoreException
  {
    KeyStore localKeyStore = keyStore;
    // A null key store is not an error here, unlike a null key store inside factory parameters.
    if (localKeyStore == null) {
      if (traceLog.isFinerTraceEnabled()) {
        traceLog.trace("A null truststore was provided. Will attempt to use the system configured truststore.", TraceLevel.FINER);
      }

      localKeyStore = loadSystemKeyStore();
    }

    if (traceLog.isFinerTraceEnabled()) {
      traceLog.trace("Initializing truststore using a keystore of type: " + localKeyStore.getType(), TraceLevel.FINER);
    }
    // No directory or client settings can be supplied through this path, so the manager is built
    // without them.
    initTrustManager(localKeyStore, null, null);
  }

  /**
   * Initialize the trustManager.
   */
  private void initTrustManager (final KeyStore keyStore, final LdapDirectory directory, final ClientSettings clientSettings)
    throws KeyStoreException
  {
    // an Entrust keystore supplies its attached user directly
    if (keyStore instanceof EntrustKeyStore) {
      try {
        if (traceLog.isFinerTraceEnabled()) {
          traceLog.trace("Creating JSSEX509TrustManager with an Entrust keystore", TraceLevel.FINER);
        }

        // The directory and clientSettings arguments are not used in this branch; the manager gets
        // only the key store's user.
        trustManager = new JSSEX509TrustManager(((EntrustKeyStore) keyStore).getUser());
      } catch (UserNotLoggedInException e) {
        throw new KeyStoreException("The Entrust user that this key store is attached to is not logged in");
      }
    }
    else {
      // This is the case where we have another keystore (probably a Java keystore).
      // We have to extract all of the certificates from this keystore.

      // Each element in the vector is one trusted certificate
      Vector certChains = new Vector();

      // Vector of strings containing all the aliases in the keystore
      Enumeration keyStoreAliases = keyStore.aliases();

      // Only trustedCertEntry aliases are collected; key entries and their certificate chains are
      // skipped.
      while (keyStoreAliases.hasMoreElements()) {
        String alias = (String) keyStoreAliases.nextElement();
        if (keyStore.isCertificateEntry(alias)) { // true if trustedCertEntry
          // The entry contains a trusted certificate
          certChains.addElement(keyStore.getCertificate(alias)); // add the one certificate to the vector
        }
      }

      // This will contain each trusted certificate
      iaik.x509.X509Certificate trustedCerts[] = new iaik.x509.X509Certificate[certChains.size()];
      // Each certificate is passed to iaik in its encoded form. A parse failure becomes a
      // KeyStoreException that keeps only the original's text. An empty key store gives a
      // zero-length array.
      try {
      for (int i = 0; i < trustedCerts.length; i++) {
      // Since the certificates came from a Java Keystore, we need to encode each one and create
      // an iaik.x509.X509Certificate.
        trustedCerts[i] = new iaik.x509.X509Certificate (((java.security.cert.X509Certificate) certChains.elementAt (i)).getEncoded());
      }
      } catch (CertificateException e) {
        throw new KeyStoreException(e.toString());
      }
      if (traceLog.isFinerTraceEnabled()) {
        traceLog.trace("Creating JSSEX509TrustManager with a keystore of type: " + keyStore.getType(), TraceLevel.FINER);
      }
      // The key store type is passed on along with the certificates, directory and settings.
      trustManager = new JSSEX509TrustManager(trustedCerts, keyStore.getType(), directory, clientSettings);
    }
  }

  /**
   * Initialize the trust manager(s) using initialization parameters.
   *
   * @param params the initialization parameters
   * @throws java.security.InvalidAlgorithmParameterException
   * @see com.solrator.toolkit.x509.jsse.JSSEEntrustManagerFactoryParameters
   */
  protected void engineInit (final ManagerFactoryParameters params) throws InvalidAlgorithmParameterException
  {
    LdapDirectory directory = null;
    ClientSettings clientSettings = null;
    // Parameters of any other type, or null, take the else branch below, where the directory and
    // settings stay null.
    if ((params != null) && (params instanceof JSSEEntrustManagerFactoryParameters))
    {
      JSSEEntrustManagerFactoryParameters jsseParams = (JSSEEntrustManagerFactoryParameters) params;

      KeyStore keyStore = jsseParams.getKeyStore();
      clientSettings = jsseParams.getClientSettings();
      directory = jsseParams.getDirectory();
      // A null key store in the parameters is rejected rather than replaced by the system trust
      // store.
      if (keyStore == null) {
        if (traceLog.isFineTraceEnabled()) {
          traceLog.trace("Could not set up the truststore using the factory parameters: null keystore was provided", TraceLevel.FINE);
        }

        throw new InvalidAlgorithmParameterException("Could not set up the truststore using the factory parameters: null keystore was provided");
      }

      if (traceLog.isFinerTraceEnabled()) {
        traceLog.trace("Initializing truststore using JSSEEntrustManagerFactoryParameters with a keystore of type: " + keyStore.getType(), TraceLevel.FINER);
      }

      try {
        initTrustManager(keyStore, directory, clientSettings);
      }
      catch (KeyStoreException e) {
        // Only the message survives here; in the fallback branch below, the KeyStoreException is
        // kept as the cause.
        throw new InvalidAlgorithmParameterException("Problem occurred when setting up the truststore: " + e.getMessage());
      }
    }
    else {
      try {
        if (traceLog.isFinerTraceEnabled()) {
          traceLog.trace("Initializing truststore using the system provided truststore", TraceLevel.FINER);
        }

        KeyStore keyStore = loadSystemKeyStore();
        initTrustManager(keyStore, directory, clientSettings);
      } catch (KeyStoreException e) {
        throw new InvalidAlgorithmParameterException(e);
      }
    }
  }

  /**
   * Loads the trust store named by the trustStore property, using the default key store type and
   * the optional password property. Every failure is reported as a KeyStoreException. A missing
   * property or an unreadable file fails before anything is opened.
   */
  private KeyStore loadSystemKeyStore () throws KeyStoreException {
    FileInputStream fileInputStream = null;

    try {
          String trustStoreLocation = System.getProperty(TRUST_STORE_PROPERTY);

          if (trustStoreLocation == null) {
            traceLog.trace("Entrust JSSEX509TrustManagerFactory could not be initialized. The JVM setting specifying a truststore location has not been configured: " + TRUST_STORE_PROPERTY, TraceLevel.BASIC);
            throw new KeyStoreException("JVM setting specifying a truststore location is not configured: " + TRUST_STORE_PROPERTY);
          }

          if (traceLog.isFinerTraceEnabled()) {
            traceLog.trace("JVM setting " + TRUST_STORE_PROPERTY + " configured. Using truststore: " + trustStoreLocation, TraceLevel.FINER);
          }


          File trustFile = new File(trustStoreLocation);
          // The file must both exist and be readable; otherwise a KeyStoreException is thrown with
          // the path in its message.
          if (trustFile.exists() && trustFile.canRead()) {

            // When the password property is unset this stays null, and KeyStore.load accepts a
            // null password.
            char[] password = null;
            String passwordString = System.getProperty(TRUST_STORE_PASSWORD_PROPERTY);
            if (passwordString == null) {
              if (traceLog.isFinestTraceEnabled()) {
                traceLog.trace("JVM setting " + TRUST_STORE_PASSWORD_PROPERTY + " is not configured.", TraceLevel.FINEST);
              }
            }
            else {
              if (traceLog.isFinestTraceEnabled()) {
                traceLog.trace("JVM setting " + TRUST_STORE_PASSWORD_PROPERTY + " configured.", TraceLevel.FINEST);
              }

              password = passwordString.toCharArray();
            }

            // The file must be in the format given by KeyStore.getDefaultType(); a file in another
            // format fails in load and is reported by the generic handler below.
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            fileInputStream = new FileInputStream(trustFile);
            keyStore.load(fileInputStream, password);
            return keyStore;
          }
          else {
            traceLog.trace("Entrust JSSEX509TrustManagerFactory could not be initialized. The truststore specified by the JVM setting " + TRUST_STORE_PROPERTY + " does not exist or could not be read: " + trustStoreLocation, TraceLevel.BASIC);
            throw new KeyStoreException("Entrust JSSEX509TrustManagerFactory could not be initialized. Specified truststore does not exist or could not be read: " + trustStoreLocation);
          }
    }
    catch (KeyStoreException e) {
      throw e;
    }
    catch (Exception e) {
      traceLog.trace("Problem occurred when retrieving the system configured truststore: " + e.getMessage(), TraceLevel.BASIC);
      throw new KeyStoreException("Problem occurred when retrieving the system configured truststore: " + e.getMessage());
    }
    finally {
      // The stream is non-null only once it has been opened. It is closed on success and on
      // failure, after load has already filled the returned key store, and any close error is
      // ignored.
      if (fileInputStream != null) {
        try {
          fileInputStream.close();
        } catch (Exception e2) {
          // ignored
        }
      }
    }
  }
}
