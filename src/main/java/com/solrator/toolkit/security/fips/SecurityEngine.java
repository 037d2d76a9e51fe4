package com.solrator.toolkit.security.fips;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

/**
 * The state of the toolkit's cryptographic module. Once a self-test or a continuous test has
 * failed, the module is in the error state and every cryptographic operation is refused.
 */
public final class SecurityEngine {

  /** Normal operation. */
  static final int STATE_OPERATIONAL = 0;

  /** A self-test failed: no cryptographic operation is allowed. */
  static final int STATE_ERROR = 2;

  static final TraceLog traceLog = TraceLogFactory.getInstance().getTraceLogInstance(
      "com.solrator.toolkit.security.fips.SecurityEngine", "SecurityEngine");

  private static int state = STATE_OPERATIONAL;

  private static String errorReason;

  private SecurityEngine() {
  }

  /**
   * Throws a SecurityException when the module is in the error state.
   */
  public static synchronized void assertCryptoOperationsAllowed() {
    if (state == STATE_ERROR) {
      throw new SecurityException("Cryptographic operations are not allowed: " + errorReason);
    }
  }

  /**
   * Puts the module into the error state; the first reason given is kept.
   */
  public static synchronized void setErrorState(String reason) {
    if (state != STATE_ERROR) {
      errorReason = reason;
      state = STATE_ERROR;
    }
    traceLog.trace("Cryptographic module error: " + reason, TraceLevel.BASIC);
  }

  /**
   * This build of the toolkit is not a FIPS 140 build.
   */
  public static boolean isInFIPSMode() {
    return false;
  }

  /**
   * 0 in normal operation, 2 in the error state. Callers run their self-tests in state 1.
   */
  public static synchronized int getState() {
    return state;
  }

  /**
   * Records a failed self-test, puts the module into the error state and throws.
   */
  public static void selfTestFailed(String test, String detail) {
    setErrorState(test + ": " + detail);
    throw new SecurityException(test + ": " + detail);
  }
}
