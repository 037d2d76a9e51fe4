package com.solrator.toolkit.x509.jsse;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * <p>
 * The <code>X509KeyManager</code> interface provides support for JSSE key managers that use the IAIK representation of X509 Certificates.
 * </p>
 */
public class JSSEX509KeyManager implements javax.net.ssl.X509KeyManager {

   private KeySelector helper = null;

   /**
    * Constructs a <code>KeyManager</code> that is configured with client keys.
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
   public JSSEX509KeyManager(java.security.cert.Certificate[] certchain, PrivateKey key) throws CertificateException {
      helper = new KeySelector(certchain, key);
   }

   /**
    * Constructs a configurable KeyManager that is configured via a <code>java.security.KeyStore</code>. The KeyStore should contain the
    * 'decryptionKey' alias and the 'signingKey' alias.
    *
    * @param keyStore
    * A <code>KeyStore</code> already initialised.
    */
   public JSSEX509KeyManager(KeyStore keyStore) {
      this.helper = new KeySelector(keyStore);
   }

   /**
    * Constructs a configurable KeyManager that is configured via a <code>java.security.KeyStore</code>. The KeyStore must contain at least one of the
    * 'decryptionKey' alias and the 'signingKey' alias.
    *
    * @param keyStore
    * A <code>KeyStore</code> already initialised.
    * @param password
    * The password used to read private keys from the key store; may be null.
    *
    * @exception java.security.KeyStoreException
    * If the key store contains neither the 'decryptionKey' alias nor the 'signingKey' alias.
    */
   public JSSEX509KeyManager(KeyStore keyStore, char[] password) throws KeyStoreException {
      this.helper = new KeySelector(keyStore, password);

   }

   /* javadoc inherited from X509KeyManager interface */
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return helper.getClientAliasList(keyType, issuers);
   }

   /* javadoc inherited from X509KeyManager interface */
   public String[] getServerAliases(String keyType, Principal[] issuers) {
      return helper.getServerAliasList(keyType, issuers);
   }

   /* javadoc inherited from X509KeyManager interface */
   public X509Certificate[] getCertificateChain(String alias) {
      return helper.getCertificateChain(alias);
   }

   /* javadoc inherited from X509KeyManager interface */
   public PrivateKey getPrivateKey(String alias) {
      return helper.getPrivateKey(alias);
   }

   /* javadoc inherited from X509KeyManager interface */
   public String chooseClientAlias(String[] keyType, Principal[] issuers, java.net.Socket socket) {
      return helper.chooseClientAlias(keyType, issuers, socket);
   }

   /* javadoc inherited from X509KeyManager interface */
   public String chooseServerAlias(String keyType, Principal[] issuers, java.net.Socket socket) {
      return helper.chooseServerAlias(keyType, issuers, socket);
   }
}
