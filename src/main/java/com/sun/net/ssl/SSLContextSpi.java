package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * Engine behind SSLContext; its init and socket factory calls delegate here unchanged.
 */
public abstract class SSLContextSpi {
  protected abstract void engineInit(KeyManager km[], TrustManager tm[], SecureRandom sr) throws KeyManagementException;

  protected abstract SSLSocketFactory engineGetSocketFactory();

  protected abstract SSLServerSocketFactory engineGetServerSocketFactory();
}
