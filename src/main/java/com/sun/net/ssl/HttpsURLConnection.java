/*
 * Abstract HTTPS connection that holds its own socket factory and hostname verifier. Each is
 * seeded from a class-wide default when the connection is created, so changing a default later
 * affects only connections created afterwards. Subclasses supply the server certificate chain and
 * the cipher suite.
 */
package com.sun.net.ssl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLSocketFactory;
import javax.security.cert.X509Certificate;

public abstract class HttpsURLConnection extends HttpURLConnection {
  private static SSLSocketFactory defaultSSLSocketFactory;

  private static HostnameVerifier defaultHostnameVerifier;

  protected SSLSocketFactory sslSocketFactory;

  protected HostnameVerifier hostnameVerifier;

  {
    // The instance initializer runs after super(url) and before the constructor body, so it copies
    // whatever default verifier is set at that moment, or null if none has been set.
    hostnameVerifier=defaultHostnameVerifier;
  }

  public SSLSocketFactory getSSLSocketFactory() {
    return sslSocketFactory;
  }

  public void setSSLSocketFactory(SSLSocketFactory sf) {
    sslSocketFactory=sf;
  }

  public static SSLSocketFactory getDefaultSSLSocketFactory() {
    return defaultSSLSocketFactory;
  }

  public static void setDefaultSSLSocketFactory(SSLSocketFactory sf) {
    defaultSSLSocketFactory=sf;
  }

  public void setHostnameVerifier(HostnameVerifier v) {
    hostnameVerifier=v;
  }

  public HostnameVerifier getHostnameVerifier() {
    return hostnameVerifier;
  }

  public static HostnameVerifier getDefaultHostnameVerifier() {
    return defaultHostnameVerifier;
  }

  public static void setDefaultHostnameVerifier(HostnameVerifier v) {
    defaultHostnameVerifier=v;
  }

  public abstract X509Certificate[] getServerCertificateChain();
  
  public abstract String getCipherSuite();

  public HttpsURLConnection(URL url) throws IOException {
    super(url);
    // Captures the current default factory, which is null until setDefaultSSLSocketFactory is
    // called.
    sslSocketFactory=defaultSSLSocketFactory;
  }
}
