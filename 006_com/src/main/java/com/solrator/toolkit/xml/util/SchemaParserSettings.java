package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Parser configurator; by default the loaded parser is assumed to be
 * namespace aware (jaxp1.1)
 * @see ParserSettings
 */
class SchemaParserSettings extends ParserSettings {
    SchemaParserSettings() {

    }

    SchemaParserSettings(int value) {
        super(value);
    }

    /**
     * Sets the validation features
     * @param parserFactory The JAXP factory to setup.
     */
    protected void setValidating(DocumentBuilderFactory parserFactory) {
        // Modes 0 and 2 both enable validation. Any other value than 0, 1 or 2 throws when a
        // builder is created.
        switch (m_validation) {
            case 0:
                parserFactory.setAttribute("http://xml.org/sax/features/validation", Boolean.TRUE);
                break;
            case 1:
                parserFactory.setAttribute("http://xml.org/sax/features/validation", Boolean.FALSE);
                break;
            case 2:
                parserFactory.setAttribute("http://xml.org/sax/features/validation", Boolean.TRUE);
                break;
            default:
                throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }

    /**
     * No additional features are set.
     */
    protected void setAdditionalFeatures(DocumentBuilderFactory parserFactory) {
    }

    protected void setSchemaLocations(DocumentBuilderFactory parserFactory)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        // The schema language is always set, even with no schema locations configured.
        parserFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
                "http://www.w3.org/2001/XMLSchema");

        // Namespace and schema location pairs: JAXP takes the schema documents alone, with the
        // schema for documents without namespace in the same array.
        if (m_schemaLocations != null) {
            String[] pairs = m_schemaLocations.trim().split("\\s+");
            String[] sources = new String[pairs.length / 2 + (m_noNamespaceSchemaLocation != null ? 1 : 0)];
            for (int i = 0; i < pairs.length / 2; i++) sources[i] = pairs[2 * i + 1];
            if (m_noNamespaceSchemaLocation != null) sources[sources.length - 1] = m_noNamespaceSchemaLocation;
            parserFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", sources);
        }

        if (m_noNamespaceSchemaLocation != null && m_schemaLocations == null) {
            parserFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", m_noNamespaceSchemaLocation);
        }
    }
}
