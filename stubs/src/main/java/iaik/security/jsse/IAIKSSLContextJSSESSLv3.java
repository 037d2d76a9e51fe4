// Stand-in for the third-party JSSE provider: its "SSLv3" SSL context (see IAIKSSLContextJSSE).
package iaik.security.jsse;

public final class IAIKSSLContextJSSESSLv3 extends IAIKSSLContextJSSE {

  public IAIKSSLContextJSSESSLv3() {
    super("SSLv3");
  }
}
