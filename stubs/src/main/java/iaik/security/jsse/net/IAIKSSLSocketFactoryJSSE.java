// Stand-in for the third-party JSSE provider: the socket factory its SSL contexts hand out, with
// its own list of supported cipher suites (see IAIKSSLSocketFactory).
package iaik.security.jsse.net;

import iaik.security.ssl.CipherSuiteList;

import javax.net.ssl.SSLContext;

public class IAIKSSLSocketFactoryJSSE extends IAIKSSLSocketFactory {

  private static String[] supportedCipherSuites;

  public IAIKSSLSocketFactoryJSSE(SSLContext context) {
    super(context);
  }

  public static synchronized void setSupportedCipherSuites(String[] names) {
    supportedCipherSuites = names.clone();
  }

  public static void setSupportedCipherSuites(CipherSuiteList suites) {
    setSupportedCipherSuites(suites.getNames());
  }

  String[] supported() {
    synchronized (IAIKSSLSocketFactoryJSSE.class) {
      return supportedCipherSuites;
    }
  }
}
