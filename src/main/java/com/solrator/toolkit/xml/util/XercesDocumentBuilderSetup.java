/*
 * Configures a DocumentBuilderFactory through Apache Xerces feature and property URIs. The
 * validation code selects either the standard SAX validation feature or Xerces dynamic validation.
 * Schema validation is always switched on, and both configured schema location strings are passed
 * verbatim as Xerces external schema properties. Extra DOM-building features are also set: no
 * entity reference nodes, stopping on fatal errors, no deferred node expansion, and whitespace
 * handling tied to the inherited m_ignoreWhitespace flag.
 */
package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Document builder setup using Apache Xerces specific features.
 */
class XercesDocumentBuilderSetup  extends DocumentParserBase {


  XercesDocumentBuilderSetup () {
    super ();
  }


  XercesDocumentBuilderSetup (int validation) {
    super (validation);
  }


  protected void setValidating (DocumentBuilderFactory dbf) {
    try {
        // Code 1 turns validation off, code 0 uses the standard feature, and code 2 sets only the
        // Xerces dynamic feature, leaving the standard one untouched. Any other code throws
        // IXSILRuntimeException.
        switch (m_validation) {
      case 1:
          // validation off
          dbf.setAttribute ("http://xml.org/sax/features/validation", Boolean.FALSE);
          break;
        case 0:
          // the standard validation feature
          dbf.setAttribute ("http://xml.org/sax/features/validation", Boolean.TRUE);
          break;   
        case 2:
          // Xerces dynamic validation
          dbf.setAttribute ("http://apache.org/xml/features/validation/dynamic", Boolean.TRUE);
          break;
        default:
          throw new IXSILRuntimeException ("IXSILRuntime.01");
      }
    } catch (IXSILRuntimeException ex) {
      throw ex;    
    }

  }


  protected void setSchemaLocations (DocumentBuilderFactory dbf)
    throws SAXNotRecognizedException, SAXNotSupportedException {

    try {
      // Schema validation is enabled regardless of the validation code.
      dbf.setAttribute ("http://apache.org/xml/features/validation/schema", Boolean.TRUE);
      
      // Unlike the plain JAXP setup, the pair string is not split here; Xerces takes it whole.
      if (m_schemaLocations != null) {
        // pairs of URIs : <namespace> <schemaLocation> ...
        dbf.setAttribute ("http://apache.org/xml/properties/schema/external-schemaLocation",
                          m_schemaLocations);
      } 
    } catch (IllegalArgumentException saxnre) {
      throw saxnre;
    }
      
    try {
      // schema for documents without namespace
      if (m_noNamespaceSchemaLocation != null) {
        dbf.setAttribute ("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation",
                          m_noNamespaceSchemaLocation);
      }
    } catch (IllegalArgumentException saxnre) {
      throw saxnre;
    }

  }


  protected void setAdditionalFeatures (DocumentBuilderFactory dbf) {

    // Xerces specific features for document builders
    try {
      // no entity reference nodes in the DOM
      dbf.setAttribute   ("http://apache.org/xml/features/dom/create-entity-ref-nodes",
                          Boolean.FALSE);
      
      // stop on fatal errors
      dbf.setAttribute ("http://apache.org/xml/features/continue-after-fatal-error",
                        Boolean.FALSE);
      
      // no deferred DOM node expansion
      dbf.setAttribute ("http://apache.org/xml/features/dom/defer-node-expansion",
                        Boolean.FALSE);
      // The inverse of m_ignoreWhitespace is passed (autoboxed), so asking to ignore whitespace
      // leaves ignorable whitespace text nodes out of the built DOM.
      dbf.setAttribute ("http://apache.org/xml/features/dom/include-ignorable-whitespace",
                        !m_ignoreWhitespace);
    } catch (IXSILRuntimeException ex) {
      throw ex;    
    }
    
  }

}
