package com.solrator.toolkit.tracing;

/**
 * The NoOpTraceLog class is a trace log that does not trace anything.
 */
public final class NoOpTraceLog extends TraceLog {

  //
  // Fields
  //

  /** The singleton instance of this class. */
  private static final NoOpTraceLog instance = new NoOpTraceLog();

  //
  // Public methods
  //

  /**
   * Returns the singleton instance of the NoOpTraceLog class.
   *
   * @return The singleton instance of the NoOpTraceLog class.
   */
  public static NoOpTraceLog getInstance() {
    // Shared singleton. The factory hands it out for every NONE level and whenever a trace log
    // cannot be created, so it must never hold per-caller state.
    return instance;
  }

  //
  // Private constructors
  //

  /**
   * Private constructor.
   */
  private NoOpTraceLog() {
    // No state is set up. Every method either returns a constant or does nothing.
    super();
  }

  //
  // Public methods
  //

  /*
   * From TraceLog.
   */
  public boolean isBasicTraceEnabled() {
    // All level checks report disabled, so callers that test these first skip building trace
    // messages.
    return false;
  }

  /*
   * From TraceLog.
   */
  public boolean isFineTraceEnabled() {
    return false;
  }

  /*
   * From TraceLog.
   */
  public boolean isFinerTraceEnabled() {
    return false;
  }

  /*
   * From TraceLog.
   */
  public boolean isFinestTraceEnabled() {
    return false;
  }

  /*
   * From TraceLog.
   */
  public void setTraceLevel(TraceLevel level) {
  }

  /*
   * From TraceLog.
   */
  public TraceLevel getTraceLevel() {
    // Always NONE, even after setTraceLevel, which ignores its argument. The factory calls
    // setTraceLevel on this shared instance, and nothing changes.
    return TraceLevel.NONE;
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message) {
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message, Throwable e) {
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message, TraceLevel level) {
  }

  /*
   * From TraceLog.
   */
  public void trace(Object message, Throwable e, TraceLevel level) {
  }

  /*
   * From TraceLog.
   */
  public void entering(String className, String methodName) {
  }

  /*
   * From TraceLog.
   */
  public void entering(String className, String methodName, Object parameter) {
  }

  /*
   * From TraceLog.
   */
  public void entering(String className, String methodName, Object[] parameters) {
  }

  /*
   * From TraceLog.
   */
  public void exiting(String className, String methodName) {
  }

  /*
   * From TraceLog.
   */
  public void exiting(String className, String methodName, Object result) {
  }

}
