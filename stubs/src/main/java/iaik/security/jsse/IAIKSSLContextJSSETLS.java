// Stand-in for the third-party JSSE provider: its "TLS" SSL context (see IAIKSSLContextJSSE).
package iaik.security.jsse;

public final class IAIKSSLContextJSSETLS extends IAIKSSLContextJSSE {

  public IAIKSSLContextJSSETLS() {
    super("TLS");
  }
}
