package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Parser configurator; by default the loaded parser is assumed to be
 * namespace aware (jaxp1.1)
 * @see ParserSettings
 */
class SchemaParserSettings extends ParserSettings {
    /**
     * These are placeholder file names, not real schemas. They only switch on schema validation.
     */
    static final String[] dummySchemaSources = {"dummy", "dummy"};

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

        // provides the parser a dummy schema just to activate the schema validation
        if (m_schemaLocations != null) {
            parserFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", new File(dummySchemaSources[0]));
        }

        // If both locations are set, this call replaces the single File schemaSource with the
        // array.
        if (m_noNamespaceSchemaLocation != null) {
            parserFactory.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", dummySchemaSources);
        }
    }
}
