package com.solrator.toolkit.xml.util;

import iaik.ixsil.exceptions.IXSILRuntimeException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Maps the validation mode onto JAXP factory attributes. No extra features are set, and schema
 * settings go through setSchemaLocations.
 */
class JaxpValidationSetup
    extends DocumentBuilderSetup
{

    //~ Constructors -----------------------------------------------------------

    /**
     * Creates a new JaxpValidationSetup object.
     */
    JaxpValidationSetup()
    {
        super();
    }

    /**
     * Creates a new JaxpValidationSetup object.
     *
     * @param validation  the validation mode.
     */
    JaxpValidationSetup(int validation)
    {
        super(validation);
    }

    //~ Methods ----------------------------------------------------------------

    /**
     * Sets the validation feature on the factory according to the validation mode.
     *
     * @param fac  a DocumentBuilderFactory.
     */
    @Override
    protected void setValidating(DocumentBuilderFactory fac)
    {
        // Modes 0 and 2 both switch validation on, and mode 1 switches it off. Any other mode
        // throws IXSILRuntimeException.
        switch (m_validation) {
        case 0:
            fac.setAttribute("http://xml.org/sax/features/validation", Boolean.TRUE);
            break;

        case 1:
            fac.setAttribute("http://xml.org/sax/features/validation", Boolean.FALSE);
            break;

        case 2:
            fac.setAttribute("http://xml.org/sax/features/validation", Boolean.TRUE);
            break;

        default:
            throw new IXSILRuntimeException("IXSILRuntime.01");
        }
    }

    /**
     * Sets no additional features.
     *
     * @param fac  a DocumentBuilderFactory.
     */
    @Override
    protected void setAdditionalFeatures(DocumentBuilderFactory fac)
    { }

    /**
     * Sets the schema language and schema source attributes on the factory.
     *
     * @param fac  a DocumentBuilderFactory.
     *
     * @throws SAXNotRecognizedException  if an attribute is not recognized.
     * @throws SAXNotSupportedException   if an attribute is not supported.
     */
    @Override
    protected void setSchemaLocations(DocumentBuilderFactory fac)
      throws SAXNotRecognizedException, SAXNotSupportedException
    {
        // The schema language is set first because JAXP rejects a schemaSource unless
        // schemaLanguage is already set.
        fac.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");

        // Namespace and schema location pairs: JAXP takes the schema documents alone, with the
        // schema for documents without namespace in the same array.
        if (m_schemaLocations != null) {
            String[] pairs = m_schemaLocations.trim().split("\\s+");
            String[] sources = new String[pairs.length / 2 + (m_noNamespaceSchemaLocation != null ? 1 : 0)];
            for (int i = 0; i < pairs.length / 2; i++) sources[i] = pairs[2 * i + 1];
            if (m_noNamespaceSchemaLocation != null) sources[sources.length - 1] = m_noNamespaceSchemaLocation;
            fac.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", sources);
        }

        if (m_noNamespaceSchemaLocation != null && m_schemaLocations == null) {
            fac.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", m_noNamespaceSchemaLocation);
        }
    }
}
