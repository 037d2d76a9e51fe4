// Stand-in for the third-party SSL library: a cache of the sessions negotiated by a client
// context, keyed by the peer's host and port.
package iaik.security.ssl;

import java.util.HashMap;
import java.util.Map;

public class DefaultSessionManager {

  private final Map<Object, Session> sessions = new HashMap<Object, Session>();

  public DefaultSessionManager() {
  }

  /** The cached session for the key if it is still valid, or null. */
  protected synchronized Session getSession(SSLTransport transport, Object key) {
    Session session = sessions.get(key);
    if (session != null && !session.isValid()) {
      sessions.remove(key);
      return null;
    }
    return session;
  }

  /** Records a session negotiated on the transport under the key. */
  protected synchronized void cacheSession(SSLTransport transport, Object key, Session session) {
    sessions.put(key, session);
  }
}
