package com.solrator.toolkit.tracing;

/**
 * The detail of tracing, from NONE (no trace) to FINEST (all trace).
 */
public final class TraceLevel {

  public static final TraceLevel NONE = new TraceLevel(0, "NONE");
  public static final TraceLevel BASIC = new TraceLevel(1, "BASIC");
  public static final TraceLevel FINE = new TraceLevel(2, "FINE");
  public static final TraceLevel FINER = new TraceLevel(3, "FINER");
  public static final TraceLevel FINEST = new TraceLevel(4, "FINEST");

  private final int level;
  private final String name;

  private TraceLevel(int level, String name) {
    this.level = level;
    this.name = name;
  }

  /**
   * Returns true when this level traces at least as much as the given one, so that a message of
   * that level is written at this level.
   */
  public boolean isFinerThan(TraceLevel other) {
    return level >= other.level;
  }

  public String toString() {
    return name;
  }
}
