/*
 * Adapts an internal Session and its SSLTransport to the javax.net.ssl.SSLSession interface.
 * Cipher suite, ID, creation time, certificates and validity are delegated to the Session. Peer
 * host, peer port and the active protocol come from the transport, and the session context is the
 * JSSESessionManager passed in. Application values live in this wrapper's own Hashtable, and
 * binding listeners are notified when values are put or removed. Equality and hashing follow the
 * wrapped Session.
 */
package iaik.security.jsse.net;

import iaik.security.ssl.SSLTransport;
import iaik.security.ssl.Session;
import iaik.security.ssl.SessionID;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SSLSessionWrapper implements javax.net.ssl.SSLSession {

  private Session session;

  private SSLTransport transport;

  private JSSESessionManager sessionManager;

  private Hashtable values;

  /**
   * Kept here rather than read from the session: it starts at construction time and changes only
   * through setLastAccessedTime.
   */
  private long lastAccessedTime;

  SSLSessionWrapper(Session paramSession, JSSESessionManager paramManager, SSLTransport transport) {
    this.session = paramSession;
    this.sessionManager = paramManager;
    this.transport = transport;
    this.values = new Hashtable();
    this.lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * Returns an opaque string that represents the cipher suite being used by all  
   * the TLS connections being made using this session. 
   */
  public String getCipherSuite() {
    return session.getCipherSuite().getName();
  }

  /**
   * Returns the time this TLS session was created. 
   */
  public long getCreationTime() {
    return session.getCreationTime();
  }

  /**
   * Returns the identifier assigned to this TLS session. 
   */
  public byte[] getId() {
    // The session's ID object must be a SessionID; the raw bytes come from its getID.
    return ((SessionID) session.getID()).getID();
  }

  /**
   * Returns the last time this TLS session was accessed. 
   */
  public long getLastAccessedTime() {
    return lastAccessedTime;
  }

  /**
   * Returns the peer's certificate chain converted to the javax.security.cert 
   * form; throws an SSLPeerUnverifiedException if the session has no peer 
   * certificate chain. 
   */
  public javax.security.cert.X509Certificate[] getPeerCertificateChain()
      throws javax.net.ssl.SSLPeerUnverifiedException {

    java.security.cert.X509Certificate[] orig = session.getPeerCertificateChain();

    if (orig == null)
      throw new SSLPeerUnverifiedException("The peer's identity could not be verified");

    // Unlike getPeerCertificates, the chain is converted to the older javax.security.cert form
    // through Util.convert.
    return iaik.security.jsse.utils.Util.convert(orig);
  }

  public java.security.cert.Certificate[] getPeerCertificates() throws javax.net.ssl.SSLPeerUnverifiedException {
    java.security.cert.X509Certificate[] orig = session.getPeerCertificateChain();
    if (orig == null)
      throw new javax.net.ssl.SSLPeerUnverifiedException("The peer's identity could not be verified");
    // Returns the session's java.security.cert chain without conversion; a missing chain raises
    // the same exception as getPeerCertificateChain.
    return orig;
  }

  public String getPeerHost() {
    return transport.getRemotePeerName();
  }

  public javax.net.ssl.SSLSessionContext getSessionContext() {
    return sessionManager;
  }

  public Object getValue(String paramString) {
    return values.get(paramString);
  }

  public String[] getValueNames() {
    // The array is sized from the table before enumerating, and the names appear in Hashtable
    // enumeration order, which is unspecified.
    String[] result = new String[values.size()];
    Enumeration keys = values.keys();
    if (keys != null) {
      int counter = 0;
      while (keys.hasMoreElements()) {
        result[counter] = (String) keys.nextElement();
        counter++;
      }
    }
    return result;
  }

  /**
   * Forces the TLS session to expire immediately. 
   */
  public void invalidate() {
    session.invalidate();
  }

  public void putValue(String paramString, Object paramValue) {
    // The value is stored before valueBound runs, so a listener calling getValue from inside the
    // callback already sees itself.
    values.put(paramString, paramValue);
    if (paramValue instanceof javax.net.ssl.SSLSessionBindingListener)
      ((javax.net.ssl.SSLSessionBindingListener) paramValue)
          .valueBound(new javax.net.ssl.SSLSessionBindingEvent(this, paramString));
  }

  public void removeValue(String paramString) {
    // valueUnbound fires only when the name was present and its value is a listener; removing an
    // absent name does nothing.
    Object value = values.remove(paramString);
    if (value != null)
      if (value instanceof javax.net.ssl.SSLSessionBindingListener)
        ((javax.net.ssl.SSLSessionBindingListener) value)
            .valueUnbound(new javax.net.ssl.SSLSessionBindingEvent(this, paramString));
  }

  public boolean equals(Object paramObject) {
    if (paramObject instanceof SSLSessionWrapper) {
      // A wrapper equals any other wrapper around an equal session, and also the bare Session
      // itself; hashCode delegates the same way.
      return session.equals(((SSLSessionWrapper) paramObject).getSession());
    } else if (paramObject instanceof Session) {
      return session.equals(paramObject);
    } else
      return false;
  }

  public int hashCode() {
    return session.hashCode();
  }

  Session getSession() {
    return session;
  }

  void setSession(Session paramSession) {
    // Because equals and hashCode depend on the session, replacing it changes both for this
    // wrapper.
    this.session = paramSession;
  }

  void setLastAccessedTime(long paramLong) {
    lastAccessedTime = paramLong;
  }

  public String getProtocol() {
    // Uses the transport's currently active version, not a value stored in the session; a code
    // missing from ProtocolVersions.versionNames yields null.
    return (String) ProtocolVersions.versionNames.get(new Integer(transport.getActiveProtocolVersion()));
  }

  public java.security.cert.Certificate[] getLocalCertificates() {
    if (session != null)
      return session.getLocalCertificateChain();
    else
      return null;
  }

  public String toString() {
    return session.toString();
  }

  public java.security.Principal getLocalPrincipal() {
    if (session != null) {
      java.security.cert.X509Certificate[] localCertChain = session.getLocalCertificateChain();
      if (localCertChain != null)
        return localCertChain[0].getSubjectX500Principal();
      else
        return null;
    } else
      return null;
  }

  public int getPeerPort() {
    return transport.getRemotePeerPort();
  }

  public java.security.Principal getPeerPrincipal() throws javax.net.ssl.SSLPeerUnverifiedException {
    java.security.cert.X509Certificate[] peerCertChain = session.getPeerCertificateChain();
    // As on the local side, the first chain element supplies the principal; having no chain means
    // the peer counts as unverified.
    if (peerCertChain != null)
      return peerCertChain[0].getSubjectX500Principal();
    else
      throw new javax.net.ssl.SSLPeerUnverifiedException("The peer's identity could not be verified");
  }

  public boolean isValid() {
    return session.isValid();
  }

}
