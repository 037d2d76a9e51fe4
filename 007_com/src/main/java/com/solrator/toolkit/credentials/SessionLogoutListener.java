/*
 * Ends a PKCS#11 session when a logout event arrives. It logs the session out unless told to skip
 * that step, then closes the session and the temporary sessions, using handles fixed at
 * construction.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.pkcs11.JNIPKCS11;
import com.solrator.toolkit.pkcs11.PKCS11LibraryConnection;

class SessionLogoutListener implements LogoutListener {

  private PKCS11LibraryConnection connection;

  private boolean skipLogout;

  private long tempSessionsHandle;

  private long sessionHandle;

  public void logout() {
    JNIPKCS11 pkcs11 = null;
    try {
      pkcs11 = connection.getJNIPKCS11();
    }
    catch (Exception e) {
      // no library interface available; nothing to clean up
      return;
    }
    // Each step swallows its UserFatalException, so a failed logout still lets both closes run.
    // Logout goes first because it acts through the session handle that closeSession then ends.
    try {
      if (!skipLogout) {
        pkcs11.logout(sessionHandle);
      }
    }
    catch (UserFatalException e) {}

    try {
      pkcs11.closeSession(sessionHandle);
    }
    catch (UserFatalException e) {}

    try {
      pkcs11.closeTemporarySessions(tempSessionsHandle);
    }
    catch (UserFatalException e) {}
  }

  SessionLogoutListener(final PKCS11LibraryConnection connection, final long tempSessionsHandle,
      final long sessionHandle, final boolean skipLogout) {
    this.connection = connection;
    this.tempSessionsHandle = tempSessionsHandle;
    this.sessionHandle = sessionHandle;
    this.skipLogout = skipLogout;
  }
}
