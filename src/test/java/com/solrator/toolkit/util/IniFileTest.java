/*
 * Checks that an IniFile parsed from a stream keeps its comments and section order when written
 * back, writes a long value with a _continue_= marker that reads back whole, and falls back to the
 * given defaults for missing sections, missing keys and numbers it cannot parse.
 */
package com.solrator.toolkit.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IniFileTest {

  @Test
  void writtenFileReadsBackWithContinuedValuesAndComments() {
    // 150 characters, long enough that writing it produces a _continue_= line.
    String longValue = "0123456789".repeat(15);
    IniFile ini = new IniFile(new ByteArrayInputStream(
        "[Manager Settings]\n;kept comment\nServer = host:829 ;the manager\n".getBytes(StandardCharsets.UTF_8)));
    ini.putString("Manager Settings", "Blob", longValue);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ini.writeStream(out);

    String text = out.toString(StandardCharsets.UTF_8);
    assertEquals(true, text.contains("_continue_="));
    IniFile back = new IniFile(new ByteArrayInputStream(out.toByteArray()));
    // Section and key are asked for in lower case, so the lookup ignores case, and the continued
    // pieces come back joined into the full 150-character value.
    assertEquals(longValue, back.getString("manager settings", "blob"));
    // The trailing ;comment on the Server line is not part of the value read back.
    assertEquals("host:829", back.getString("Manager Settings", "Server"));
    // Only Server and Blob count: neither the comment line nor the continuation lines become
    // entries of the section.
    assertEquals(2, back.getSection("Manager Settings").size());
    // Writing drops the spaces around = but keeps the comment line and the inline comment where
    // they were.
    assertEquals(true, text.startsWith("[Manager Settings]\n;kept comment\nServer=host:829 ;the manager\n"));
  }

  @Test
  void missingSectionsAndBadNumbersFallBackToDefaults() {
    IniFile ini = new IniFile(new ByteArrayInputStream("[A]\nn=0x10\n[B]\n".getBytes(StandardCharsets.UTF_8)));
    // 0x10 is not accepted as a number, so the default 7 comes back even though the key exists.
    assertEquals(7, ini.getInt("A", "n", 7));
    assertEquals("d", ini.getString("C", "k", "d"));
    assertEquals(0, ini.getSection("C").size());
    // Names come in file order, and the empty section B is still listed.
    java.util.Enumeration names = ini.getSectionNames();
    assertEquals("A", names.nextElement());
    assertEquals("B", names.nextElement());
    assertEquals(false, names.hasMoreElements());
  }
}
