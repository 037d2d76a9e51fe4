// Stand-in for the third-party SSL library: a negotiated session, over the JDK's SSLSession.
package iaik.security.ssl;

import javax.net.ssl.SSLSession;

public class Session {

  private final SSLSession session;

  Session(SSLSession session) {
    this.session = session;
  }

  /** Whether the session may still be resumed. */
  public boolean isValid() {
    return session.isValid();
  }
}
