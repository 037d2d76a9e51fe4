/*
 * Wraps a key manager factory engine that EngineLookup finds by algorithm and the
 * "KeyManagerFactory" service name. init and getKeyManagers are forwarded to that engine, and the
 * provider and requested algorithm name are kept for the getters. All three getInstance overloads
 * end in the String-provider overload.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;

public class KeyManagerFactory {
  private KeyManagerFactorySpi spi;
  private Provider provider;
  private String algorithm;

  public static final KeyManagerFactory getInstance(String algorithm, Provider provider)
  throws NoSuchAlgorithmException {
    try {
      // A null Provider fails here with NullPointerException. An unknown provider name surfaces to
      // the caller as NoSuchAlgorithmException.
      return getInstance(algorithm, provider.getName());
    }
    catch (NoSuchProviderException nspe) {
      throw new NoSuchAlgorithmException(nspe.getMessage());
    }
  }

  public static final KeyManagerFactory getInstance(String algorithm, String provider)
  throws NoSuchProviderException, NoSuchAlgorithmException {
    EngineLookup impl=new EngineLookup(algorithm,"KeyManagerFactory",provider);
    return new KeyManagerFactory((KeyManagerFactorySpi)impl.getEngine(),impl.getProvider(),algorithm);
  }

  public static final KeyManagerFactory getInstance(String algorithm)
  throws NoSuchProviderException, NoSuchAlgorithmException {
    // The cast picks the String overload, because a bare null would match both the String and the
    // Provider parameter types.
    return getInstance(algorithm,(String)null);
  }

  public KeyManager[] getKeyManagers() {
    return spi.engineGetKeyManagers();
  }

  public void init(KeyStore ks, char password[])
  throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException {
    spi.engineInit(ks,password);
  }

  public final Provider getProvider() {
    return provider;
  }

  public final String getAlgorithm() {
    return algorithm;
  }

  public static final String getDefaultAlgorithm() {
    // Returns this fixed name whatever providers are installed.
    return "SunX509";
  }

  protected KeyManagerFactory(KeyManagerFactorySpi spi, Provider provider,
  String algorithm) {
    this.spi=spi;
    this.provider=provider;
    this.algorithm=algorithm;
  }
}
