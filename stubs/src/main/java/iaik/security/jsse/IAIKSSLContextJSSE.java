// Stand-in for the third-party JSSE provider: an SSL context of the JSSE provider over the JDK's
// own (SunJSSE) context of the same protocol, whose private keys may be held by other providers
// (see ProviderKeys); its socket factories apply the cipher suites set on IAIKSSLSocketFactoryJSSE
// and IAIKSSLServerSocketFactoryJSSE.
package iaik.security.jsse;

import iaik.security.jsse.net.IAIKSSLServerSocketFactoryJSSE;
import iaik.security.jsse.net.IAIKSSLSocketFactoryJSSE;
import iaik.security.ssl.ProviderKeys;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;

abstract class IAIKSSLContextJSSE extends SSLContextSpi {

  private final SSLContext context;

  IAIKSSLContextJSSE(String protocol) {
    try {
      context = SSLContext.getInstance(protocol, "SunJSSE");
    } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
      throw new ProviderException("The platform offers no " + protocol + " context: " + e.getMessage(), e);
    }
  }

  /** Inits the JDK's context; its X.509 key managers hand out keys it can sign with. */
  protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
    KeyManager[] keys = km == null ? null : km.clone();
    for (int i = 0; keys != null && i < keys.length; i++) {
      if (keys[i] instanceof X509KeyManager) {
        keys[i] = ProviderKeys.usable((X509KeyManager) keys[i]);
      }
    }
    context.init(keys, tm, sr);
  }

  protected SSLSocketFactory engineGetSocketFactory() {
    return new IAIKSSLSocketFactoryJSSE(context);
  }

  protected SSLServerSocketFactory engineGetServerSocketFactory() {
    return new IAIKSSLServerSocketFactoryJSSE(context);
  }

  protected SSLEngine engineCreateSSLEngine() {
    return context.createSSLEngine();
  }

  protected SSLEngine engineCreateSSLEngine(String host, int port) {
    return context.createSSLEngine(host, port);
  }

  protected SSLSessionContext engineGetServerSessionContext() {
    return context.getServerSessionContext();
  }

  protected SSLSessionContext engineGetClientSessionContext() {
    return context.getClientSessionContext();
  }
}
