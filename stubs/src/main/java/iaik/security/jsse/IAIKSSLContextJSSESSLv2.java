// Stand-in for the third-party JSSE provider: its "SSLv2" SSL context (see IAIKSSLContextJSSE).
package iaik.security.jsse;

public final class IAIKSSLContextJSSESSLv2 extends IAIKSSLContextJSSE {

  public IAIKSSLContextJSSESSLv2() {
    super("SSLv2");
  }
}
