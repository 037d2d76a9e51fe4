/*
 * Checks that TraceLogFactory reads a class's trace level from the "<class>.trace" system property
 * and caches one log per class name. It also checks that only messages at or above that level are
 * written, prefixed with the short name. A class with no property gets the shared no-op log.
 */
package com.solrator.toolkit.tracing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

class TraceLogFactoryTest {

  @Test
  void levelComesFromTheClassPropertyAndMessagesBelowItAreWritten() {
    // The property must be set before the first lookup, and it stays set for the rest of the JVM.
    System.setProperty("test.Traced.trace", "FINE");
    TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("test.Traced", "Traced");
    assertTrue(log instanceof ConsoleTraceLog);
    assertTrue(log.isFineTraceEnabled());
    assertFalse(log.isFinerTraceEnabled());
    assertSame(log, TraceLogFactory.getInstance().getTraceLogInstance("test.Traced", "Traced"));

    // The log is redirected to a byte buffer so its exact output can be compared.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((OutputStreamTraceLog) log).setStream(out);
    log.trace("kept", TraceLevel.FINE);
    // FINEST is finer than the FINE level set above, so it is dropped; NONE is never written.
    log.trace("dropped", TraceLevel.FINEST);
    log.trace("never", TraceLevel.NONE);
    // Only "kept" appears, prefixed with the short name "Traced" and a colon.
    assertTrue(out.toString().equals("Traced: kept" + System.lineSeparator()));
  }

  @Test
  void withoutAPropertyTracingIsOff() {
    TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance("test.Untraced", "Untraced");
    // With no property, the factory returns the single shared no-op instance rather than a new
    // log.
    assertSame(NoOpTraceLog.getInstance(), log);
    assertFalse(log.isBasicTraceEnabled());
  }
}
