package com.solrator.toolkit.xml.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Entry to the parser setups of this package: parses a document with external entities off and
 * the given validation. A Xerces parser (the JDK's included) gets the Xerces setup, others the
 * plain JAXP one.
 */
public final class DocumentParser {

  private DocumentParser() {
  }

  /**
   * @param validation 0 validates, 1 does not, 2 validates where the document names a grammar
   * @param schemaLocations namespace and schema location pairs, or null
   * @param noNamespaceSchemaLocation schema of elements in no namespace, or null
   */
  public static Document parse(InputStream in, int validation,
      String schemaLocations, String noNamespaceSchemaLocation) throws Exception {
    DocumentParserBase setup =
        DocumentBuilderFactory.newInstance().getClass().getName().indexOf("xerces") >= 0
            ? new XercesDocumentBuilderSetup(validation)
            : new JaxpDocumentBuilderSetup(validation);
    setup.setSchemaLocations2(schemaLocations);
    setup.setNoNamespaceSchemaLocation(noNamespaceSchemaLocation);
    return setup.parseDocument(in);
  }
}
