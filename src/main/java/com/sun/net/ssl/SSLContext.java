/*
 * Wraps an SSL context engine that EngineLookup finds by protocol and the "SSLContext" service
 * name. init and both socket factory getters are forwarded to that engine, and the provider and
 * protocol are kept. Unlike the factory classes, both convenience overloads turn
 * NoSuchProviderException into NoSuchAlgorithmException, so only the String-provider overload
 * declares it.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class SSLContext {
  private SSLContextSpi spi;
  private Provider provider;
  private String protocol;

  public final SSLServerSocketFactory getServerSocketFactory()  {
    return spi.engineGetServerSocketFactory();
  }

  public final SSLSocketFactory getSocketFactory() {
    return spi.engineGetSocketFactory();
  }

  public final void init(KeyManager km[], TrustManager tm[], SecureRandom sr) throws KeyManagementException {
    spi.engineInit(km,tm,sr);
  }
  
  public final Provider getProvider() {
    return provider;
  }

  public final String getProtocol() {
    return protocol;
  }

  public static SSLContext getInstance(String protocol, String provider) throws NoSuchProviderException, NoSuchAlgorithmException {
    EngineLookup impl=new EngineLookup(protocol,"SSLContext",provider);
    // The cast throws ClassCastException if the located engine is not an SSLContextSpi.
    return new SSLContext((SSLContextSpi)impl.getEngine(),impl.getProvider(),protocol);
  }

  public static SSLContext getInstance(String protocol, Provider provider)  throws NoSuchAlgorithmException {
    try {
      return getInstance(protocol,provider.getName());
    }
    catch (NoSuchProviderException nspe) {
      throw new NoSuchAlgorithmException(nspe.getMessage());
    }
  }

  public static SSLContext getInstance(String protocol)  throws NoSuchAlgorithmException {
    try {
      // The cast selects the String overload, since a bare null would be ambiguous between String
      // and Provider.
      return getInstance(protocol,(String)null);
    }
    catch (NoSuchProviderException nspe) {
      throw new NoSuchAlgorithmException(nspe.getMessage());
    }
  }

  protected SSLContext(SSLContextSpi spi, Provider provider, String protocol) {
    this.spi=spi;
    this.provider=provider;
    this.protocol=protocol;
  }
}
