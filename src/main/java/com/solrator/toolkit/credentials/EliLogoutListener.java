package com.solrator.toolkit.credentials;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
  This class uses ELI to log the user out when the user logs out.
  It is added by the single login reader.
*/
final class EliLogoutListener
  implements LogoutListener {

  JNIELI eli;

  private static TraceLog log =
    TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.credentials.ELILogoutListener",
      "ELILogoutListener");

  /**
   * Logs the ELI session out each time the user's logout fires.
   */
  public void logout() {
    EliLogoutListener.log.trace("Logging out");
    eli.logout();
  }

  EliLogoutListener(JNIELI eli) {
    this.eli = eli;
  }
}
