/*
 * Provider contract behind KeyManagerFactory: engineInit receives the key store and password, and
 * engineGetKeyManagers supplies the managers.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

public abstract class KeyManagerFactorySpi {
  protected abstract KeyManager[] engineGetKeyManagers();

  protected abstract void engineInit(KeyStore ks, char password[])
  throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException;
}
