/*
 * Enumerates session IDs for the manager, filtered once at construction to sessions that are valid
 * and accepted by isSessionAllowed. Later changes to the session table are not reflected.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.Session;

import java.util.Enumeration;
import java.util.Vector;

class SessionIdEnumeration implements Enumeration {

  private Enumeration ids;

  private final JSSESessionManager sessionManager;

  public SessionIdEnumeration(JSSESessionManager paramManager, Enumeration paramEnumeration) {

    this.sessionManager = paramManager;

    // keep only the keys of sessions that are valid and allowed by the manager
    final Vector vector = new Vector();
    while (paramEnumeration.hasMoreElements()) {
      final SessionKey key = (SessionKey) paramEnumeration.nextElement();
      // Each key must map to a wrapper in sessionTable, because getSession is called on the result
      // without a null check.
      SSLSessionWrapper wrapper = (SSLSessionWrapper) sessionManager.sessionTable.getWithKey2(key);
      Session internalSession = wrapper.getSession();
      if (internalSession.isValid() && sessionManager.isSessionAllowed(internalSession))
        vector.addElement(key);
    }
    this.ids = vector.elements();
  }

  public boolean hasMoreElements() {
    return ids.hasMoreElements();
  }

  public Object nextElement() {
    SessionKey key = (SessionKey) ids.nextElement();
    // Hands out the raw ID held by the key, not the key itself; after the last element the Vector
    // enumeration throws NoSuchElementException.
    if (key != null)
      return key.getID();
    else
      return null;
  }

}
