package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;

/**
 * Engine behind TrustManagerFactory; its getTrustManagers and init calls delegate here unchanged.
 */
public abstract class TrustManagerFactorySpi {
  protected abstract TrustManager[] engineGetTrustManagers();

  protected abstract void engineInit(KeyStore ks) throws KeyStoreException;
}
