package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.tracing.TraceLevel;

/**
 * Records security-relevant events (key generation, ...) of the cryptographic module in its
 * trace log.
 */
public final class Fips140AuditLogger {

  private Fips140AuditLogger() {
  }

  public static void writeFipsAuditLog(String event) {
    SecurityEngine.traceLog.trace("FIPS 140 audit: " + event, TraceLevel.BASIC);
  }

  /**
   * Records an event with the severity it was logged at.
   */
  public static void writeFipsAuditLog(String event, java.util.logging.Level level) {
    writeFipsAuditLog(level.getName() + ": " + event);
  }
}
