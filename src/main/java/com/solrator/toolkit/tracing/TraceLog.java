/*
 * Holds a log name and a trace level, and derives the four TraceEnabled checks from the level;
 * subclasses supply the trace methods.
 */
package com.solrator.toolkit.tracing;

/**
 * A trace sink. Instances come from TraceLogFactory; subclasses decide where messages go.
 */
public abstract class TraceLog {

  private final String traceLogName;

  /**
   * Starts at NONE, so all four checks return false until setTraceLevel is called.
   */
  private TraceLevel traceLevel = TraceLevel.NONE;

  protected TraceLog() {
    this(null);
  }

  protected TraceLog(String traceLogName) {
    this.traceLogName = traceLogName;
  }

  public String getTraceLogName() {
    return traceLogName;
  }

  public TraceLevel getTraceLevel() {
    return traceLevel;
  }

  public void setTraceLevel(TraceLevel level) {
    this.traceLevel = level;
  }

  /**
   * Example: at FINE (2), the BASIC (1) and FINE (2) checks are true and the FINER (3) check is
   * false, since isFinerThan compares with >=.
   */
  public boolean isBasicTraceEnabled() {
    return getTraceLevel().isFinerThan(TraceLevel.BASIC);
  }

  public boolean isFineTraceEnabled() {
    return getTraceLevel().isFinerThan(TraceLevel.FINE);
  }

  public boolean isFinerTraceEnabled() {
    return getTraceLevel().isFinerThan(TraceLevel.FINER);
  }

  public boolean isFinestTraceEnabled() {
    return getTraceLevel().isFinerThan(TraceLevel.FINEST);
  }

  public abstract void trace(Object message);

  public abstract void trace(Object message, Throwable e);

  public abstract void trace(Object message, TraceLevel level);

  public abstract void trace(Object message, Throwable e, TraceLevel level);
}
