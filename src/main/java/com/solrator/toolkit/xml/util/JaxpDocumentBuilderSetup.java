/*
 * Configures a JAXP DocumentBuilderFactory using only standard attribute names, driven by the
 * inherited m_validation, m_schemaLocations and m_noNamespaceSchemaLocation fields. The validation
 * code is mapped to the SAX validation feature. W3C XML Schema is always selected as the schema
 * language. Schema documents are handed to the factory through the schemaSource property, either
 * as a String array or as a single String.
 */
package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Document builder setup using standard JAXP properties.
 */
class JaxpDocumentBuilderSetup  extends DocumentParserBase {

  JaxpDocumentBuilderSetup () {
    super ();
  }


  JaxpDocumentBuilderSetup (int validation) {
    super (validation);
  }


  protected void setValidating (DocumentBuilderFactory dbf) {
    try {
      // Codes 0 and 2 both turn on the same standard validation feature and code 1 turns it off.
      // Any other value throws IXSILRuntimeException, so a bad code stored earlier only fails when
      // a factory is configured.
      switch (m_validation) {
      case 1:
          // validation off
          dbf.setAttribute ("http://xml.org/sax/features/validation", Boolean.FALSE);
        break;
      case 0:
          dbf.setAttribute ("http://xml.org/sax/features/validation", Boolean.TRUE);
          break;   
      case 2:
          dbf.setAttribute ("http://xml.org/sax/features/validation", Boolean.TRUE);
        break;
      default:
        throw new IXSILRuntimeException ("IXSILRuntime.01");
      }
    } catch (IXSILRuntimeException ex) {
      throw ex;    
    }

  }



    protected void setSchemaLocations(DocumentBuilderFactory dbf)
	throws SAXNotRecognizedException, SAXNotSupportedException 
    {
        try {
            // The schema language is set on every call, even when no schema location is
            // configured.
            dbf.setAttribute(
                    "http://java.sun.com/xml/jaxp/properties/schemaLanguage", 
                     "http://www.w3.org/2001/XMLSchema");

            if (m_schemaLocations != null) {
                // pairs of URIs : <namespace> <schemaLocation> ...; JAXP takes the schema
                // documents alone and reads each one's namespace from the document itself. A
                // schema for documents without namespace joins them in the same array.
                String[] pairs = m_schemaLocations.trim().split("\\s+");
                // Only the odd-indexed entries (the locations) are kept. For example, "urn:a a.xsd
                // urn:b b.xsd" with a no-namespace schema n.xsd yields ["a.xsd","b.xsd","n.xsd"].
                // A trailing namespace without a location is dropped by the integer division.
                String[] sources = new String[pairs.length / 2 + (m_noNamespaceSchemaLocation != null ? 1 : 0)];
                for (int i = 0; i < pairs.length / 2; i++) sources[i] = pairs[2 * i + 1];
                if (m_noNamespaceSchemaLocation != null) sources[sources.length - 1] = m_noNamespaceSchemaLocation;
                dbf.setAttribute(
                         "http://java.sun.com/xml/jaxp/properties/schemaSource", 
                         sources);
            } 
        } catch (IllegalArgumentException saxnre) {
            throw saxnre;
        }
      
        try {
            // This runs only when there is no array, because otherwise the no-namespace schema was
            // already appended to it.
            if (m_noNamespaceSchemaLocation != null && m_schemaLocations == null) {
                dbf.setAttribute(
                          "http://java.sun.com/xml/jaxp/properties/schemaSource", 
                          m_noNamespaceSchemaLocation);
            }
        } catch (IllegalArgumentException saxnre) {
            throw saxnre;
        }

    }


  protected void setAdditionalFeatures (DocumentBuilderFactory dbf) {
      // No additional features
  }



}
