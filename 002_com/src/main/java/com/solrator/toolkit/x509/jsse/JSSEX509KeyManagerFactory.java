package com.solrator.toolkit.x509.jsse;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * <p>
 * This class provides a concrete implementation of the <code>javax.net.ssl.KeyManagerFactorySpi</code> class. It can be used
 * with the JSSE to provide SSL client and server authentication based on the IAIK representation of X509 Certificates.
 * </p>
 */
public class JSSEX509KeyManagerFactory extends KeyManagerFactorySpi {

   private KeyManager keyManager = null;

   /**
    * Default constructor
    */
   public JSSEX509KeyManagerFactory() {
   }

   /* javadoc inherited from KeyManagerFactorySpi abstract class. */
   protected void engineInit(KeyStore keyStore, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      keyManager = new JSSEX509KeyManager(keyStore, password);
   }

   /* javadoc inherited from KeyManagerFactorySpi abstract class. */
   protected KeyManager[] engineGetKeyManagers() {
      return new KeyManager[]{keyManager};
   }

   /* javadoc inherited from KeyManagerFactorySpi abstract class. */
   protected void engineInit(ManagerFactoryParameters arg0) throws InvalidAlgorithmParameterException {

      throw new RuntimeException("Not implemented.");
   }
}
