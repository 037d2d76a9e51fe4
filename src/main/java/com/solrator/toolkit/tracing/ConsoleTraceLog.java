package com.solrator.toolkit.tracing;

/**
 * The default trace sink: writes trace to the console (standard error).
 */
public class ConsoleTraceLog extends OutputStreamTraceLog {

  public ConsoleTraceLog(String traceLogName) {
    super(traceLogName);
    setStream(System.err);
  }
}
