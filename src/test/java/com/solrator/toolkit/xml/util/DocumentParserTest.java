package com.solrator.toolkit.xml.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

class DocumentParserTest {

  static InputStream xml(String s) {
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void validatingParseRejectsInvalidDocumentAndLeavesExternalEntitiesUnresolved(@TempDir Path dir) throws Exception {
    Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
    String dtd = "<!DOCTYPE doc [<!ELEMENT doc (#PCDATA)><!ENTITY ext SYSTEM '" + secret.toUri() + "'>]>";

    assertEquals("ab", DocumentParser.parse(xml(dtd + "<doc>a&ext;b</doc>"), 0, null, null)
        .getDocumentElement().getTextContent());
    assertThrows(SAXParseException.class, () -> DocumentParser.parse(xml(dtd + "<doc><x/></doc>"), 0, null, null));
    assertEquals("x", DocumentParser.parse(xml(dtd + "<doc><x/></doc>"), 1, null, null)
        .getDocumentElement().getFirstChild().getNodeName());
  }
}
