/*
 * Swaps System.out for a buffer to capture what Version.main prints, then checks there are four
 * lines, the first naming the toolkit with 9.0, the last holding the OS name, and that
 * PRODUCT_VERSION is 9.0.0.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {

  @Test
  void mainPrintsToolkitRuntimeVmAndOs() {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      Version.main(new String[0]);
    } finally {
      // Restored in finally so a failing main does not leave later tests writing into the buffer.
      System.setOut(out);
    }
    String[] lines = buffer.toString().split("\n");
    assertEquals(4, lines.length);
    assertTrue(lines[0].startsWith("Java Toolkit:") && lines[0].contains("9.0"));
    assertTrue(lines[3].contains(System.getProperty("os.name")));
    assertEquals("9.0.0", Version.PRODUCT_VERSION);
  }
}
