/*
 * Wraps a trust manager factory engine that EngineLookup finds by algorithm and the
 * "TrustManagerFactory" service name. init with a key store and getTrustManagers are forwarded to
 * it. The Provider overload converts NoSuchProviderException into NoSuchAlgorithmException, while
 * the single-argument overload still declares both exceptions.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

public class TrustManagerFactory {
  private TrustManagerFactorySpi spi;
  private Provider provider;
  private String algorithm;

  public static final TrustManagerFactory getInstance(String algorithm, Provider provider)
  throws NoSuchAlgorithmException {
    try {
      // Passing a null Provider throws NullPointerException at getName().
      return getInstance(algorithm, provider.getName());
    }
    catch (NoSuchProviderException nspe) {
      throw new NoSuchAlgorithmException(nspe.getMessage());
    }
  }

  public static final TrustManagerFactory getInstance(String algorithm, String provider)
  throws NoSuchProviderException, NoSuchAlgorithmException {
    EngineLookup impl=new EngineLookup(algorithm,"TrustManagerFactory",provider);
    return new TrustManagerFactory((TrustManagerFactorySpi)impl.getEngine(),impl.getProvider(),algorithm);
  }

  public static final TrustManagerFactory getInstance(String algorithm)
  throws NoSuchProviderException, NoSuchAlgorithmException {
    // The cast resolves the null argument to the String overload rather than the Provider one.
    return getInstance(algorithm,(String)null);
  }

  public TrustManager[] getTrustManagers() {
    return spi.engineGetTrustManagers();
  }

  public void init(KeyStore ks) throws KeyStoreException {
    spi.engineInit(ks);
  }

  public final Provider getProvider() {
    return provider;
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  public static final String getDefaultAlgorithm() {
    // Fixed name, independent of the installed providers.
    return "SunX509";
  }

  protected TrustManagerFactory(TrustManagerFactorySpi spi, Provider provider, String algorithm) {
    this.spi=spi;
    this.provider=provider;
    this.algorithm=algorithm;
  }
}
