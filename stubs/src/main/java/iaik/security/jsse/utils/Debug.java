// Stand-in for the third-party JSSE provider: its debug output, printed to System.err while the
// JDK's own TLS debug setting (javax.net.debug) is set.
package iaik.security.jsse.utils;

public class Debug {

  private static final Debug instance = new Debug();

  public static Debug getInstance() {
    return instance;
  }

  public void println(String message) {
    if (System.getProperty("javax.net.debug") != null) {
      System.err.println(message);
    }
  }
}
