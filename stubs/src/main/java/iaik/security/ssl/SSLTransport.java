// Stand-in for the third-party SSL library: the connection a handshake runs on, handed to the
// chain verifier and the session manager.
package iaik.security.ssl;

public class SSLTransport {

  private final String peer;

  SSLTransport(String host, int port) {
    peer = host + ":" + port;
  }

  /** The host and port the connection was opened to. */
  public String toString() {
    return peer;
  }
}
