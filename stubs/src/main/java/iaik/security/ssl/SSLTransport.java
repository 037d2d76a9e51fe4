// Stand-in for the third-party SSL library: the connection a handshake runs on, handed to the
// chain verifier and the session manager.
package iaik.security.ssl;

public class SSLTransport {

  private final String peerName;
  private final int peerPort;

  SSLTransport(String peerName, int peerPort) {
    this.peerName = peerName;
    this.peerPort = peerPort;
  }

  /** The host name the connection was opened to. */
  public String getRemotePeerName() {
    return peerName;
  }

  public int getRemotePort() {
    return peerPort;
  }
}
