// Stand-in for the third-party JSSE provider: its "SSL" SSL context (see IAIKSSLContextJSSE).
package iaik.security.jsse;

public final class IAIKSSLContextJSSESSL extends IAIKSSLContextJSSE {

  public IAIKSSLContextJSSESSL() {
    super("SSL");
  }
}
