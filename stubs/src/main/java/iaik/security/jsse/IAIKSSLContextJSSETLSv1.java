// Stand-in for the third-party JSSE provider: its "TLSv1" SSL context (see IAIKSSLContextJSSE).
package iaik.security.jsse;

public final class IAIKSSLContextJSSETLSv1 extends IAIKSSLContextJSSE {

  public IAIKSSLContextJSSETLSv1() {
    super("TLSv1");
  }
}
