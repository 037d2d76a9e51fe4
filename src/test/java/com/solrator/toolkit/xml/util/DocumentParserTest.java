/*
 * Tests the document parser's validation modes and its handling of external entities, and how the
 * JAXP setup passes schema locations to a DocumentBuilderFactory. One DTD with a text-only element
 * and an external entity pointing at a temporary file drives the parser cases.
 */
package com.solrator.toolkit.xml.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXParseException;

class DocumentParserTest {

  static InputStream xml(String s) {
    // Encodes the test XML as UTF-8 bytes for the parser.
    return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  void validatingParseRejectsInvalidDocumentAndLeavesExternalEntitiesUnresolved(@TempDir Path dir) throws Exception {
    // A real file with known content, so any resolution of the entity would show up as "SECRET" in
    // the text.
    Path secret = Files.writeString(dir.resolve("secret.txt"), "SECRET");
    // The DTD lets doc hold only text and declares ext as a system entity at the file's URI.
    String dtd = "<!DOCTYPE doc [<!ELEMENT doc (#PCDATA)><!ENTITY ext SYSTEM '" + secret.toUri() + "'>]>";

    // The entity reference contributes nothing, so the text is "ab" rather than "aSECRETb".
    assertEquals("ab", DocumentParser.parse(xml(dtd + "<doc>a&ext;b</doc>"), 0, null, null)
        .getDocumentElement().getTextContent());
    // With mode 0 a child element violates the DTD's text-only rule and parsing fails.
    assertThrows(SAXParseException.class, () -> DocumentParser.parse(xml(dtd + "<doc><x/></doc>"), 0, null, null));
    // Mode 1 accepts the same document and keeps x as the first child.
    assertEquals("x", DocumentParser.parse(xml(dtd + "<doc><x/></doc>"), 1, null, null)
        .getDocumentElement().getFirstChild().getNodeName());
  }

  @Test
  void jaxpSetupHandsTheConfiguredSchemaLocationsToTheFactory() throws Exception {
    // The JAXP attribute name under which a factory receives schema sources.
    String source = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    JaxpDocumentBuilderSetup setup = new JaxpDocumentBuilderSetup(0);
    // The input is namespace/location pairs with irregular whitespace; only every second token,
    // the location, reaches the factory.
    setup.setSchemaLocations2(" urn:a file:/s/a.xsd\n urn:b  file:/s/b.xsd ");
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    setup.setSchemaLocations(factory);
    assertArrayEquals(new String[] {"file:/s/a.xsd", "file:/s/b.xsd"}, (Object[]) factory.getAttribute(source));

    setup.setNoNamespaceSchemaLocation("file:/s/n.xsd");
    setup.setSchemaLocations(factory);
    // The no-namespace schema location is added last, after the namespaced ones.
    assertArrayEquals(new String[] {"file:/s/a.xsd", "file:/s/b.xsd", "file:/s/n.xsd"}, (Object[]) factory.getAttribute(source));
  }
}
