package com.solrator.toolkit.xml.util;

import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Base parser configurator. Common factory settings are applied first, then the subclass hooks for
 * validation, schema locations and extra features.
 */
abstract class ParserSettings implements JAXParserConstants {
    /**
     *  Indicates if dom documents will ignore element content whitespace
     */
    protected boolean m_ignoreWhitespace = false;

    /**
     *  Location of the xml schema defining no namespace
     */
    protected String m_noNamespaceSchemaLocation = null;

    /**
     *  Locations of xml schemas (namespace-schemaLocation pairs, or URLs)
     *  used as parser assistance. This is a generic parameter not specific to
     *  XML Schema
     */
    protected String m_schemaLocations = null;

    /**
     *  Error handler set on the document builder.
     */
    protected ErrorHandler m_errorHandler = null;

    /**
     *   Value of the validation setting.
     */
    protected int m_validation = 0;

    /**
     *  Default constructor
     */
    ParserSettings() {
    }

    /**
     *  Constructor that sets the validation parameter for the parser
     */
    ParserSettings(int param) {
        // Here m_errorHandler is still null, so any value other than 1 installs a
        // DefaultErrorHandler.
        setValidation(param);
    }

    /**
     * uses the internal settings to setup the JAx xml parser factory
     */
    protected abstract void setSchemaLocations(DocumentBuilderFactory documentbuilderfactory)
            throws SAXNotRecognizedException, SAXNotSupportedException;

    /**
     * uses the internal settings to setup the JAx xml parser factory
     */
    protected abstract void setValidating(DocumentBuilderFactory documentbuilderfactory)
            throws SAXNotRecognizedException, SAXNotSupportedException;

    /**
     * Allows to configure other properties
     */
    protected abstract void setAdditionalFeatures(DocumentBuilderFactory documentbuilderfactory);

    /**
     * These are JVM-wide system properties, so every later JAXP factory lookup in the process
     * picks these Xalan and Xerces classes, not just this class.
     */
    static void applyDefaultParserProperties() {
        //javax.xml.transform.TransformerFactory
        System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");

        //javax.xml.parsers.DocumentBuilderFactory
        java.lang.System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");

        //javax.xml.parsers.SAXParserFactory
        java.lang.System.setProperty("javax.xml.parsers.SAXParserFactory", "org.apache.xerces.jaxp.SAXParserFactoryImpl");
    }

    /**
     * Entity references stay as reference nodes in the DOM rather than being replaced by their
     * content.
     */
    final void configureFactory(DocumentBuilderFactory parserFactory)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        //Make it namespace aware
        parserFactory.setNamespaceAware(true);

        //ignore or keep white spaces
        parserFactory.setIgnoringElementContentWhitespace(m_ignoreWhitespace);

        //Do not ignore comments
        parserFactory.setIgnoringComments(false);

        //do not expand references
        parserFactory.setExpandEntityReferences(false);

        Utils.setSecureProcessing(parserFactory);
    }

    /**
     * A new factory is created on every call, so a factory class set through
     * setDefaultFactoryClass takes effect on the next builder. Subclass hooks run after
     * configureFactory and can override its attributes.
     */
    protected final DocumentBuilder getDocumentBuilder()
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        boolean validating = false;

        // Modes 0 and 2 are the validating modes and 1 is non-validating, matching setValidation
        // and SchemaParserSettings.setValidating.
        switch (m_validation) {
            case 0:
            case 2:
                validating = true;
                break;

            default:
                break;
        }

        DocumentBuilderFactory parserFactory = DocumentBuilderFactory.newInstance();

        // configure the factory
        configureFactory(parserFactory);
        setValidating(parserFactory);
        setSchemaLocations(parserFactory);
        setAdditionalFeatures(parserFactory);

        DocumentBuilder content = parserFactory.newDocumentBuilder();
        // This may be null when the mode is 1 and no handler was ever set.
        content.setErrorHandler(m_errorHandler);

        //check if namespace aware
        if (!content.isNamespaceAware()) throw new ParserConfigurationException("The XML parser is not namespace aware !");

        // The builder is returned only if the parser supports namespaces, DOM Level 2 Core and
        // Traversal. Otherwise a ParserConfigurationException is thrown.
        DOMImplementation contentDOMImpl = content.getDOMImplementation();

        //Check DOM-LEVEL 2 support
        if (!contentDOMImpl.hasFeature("Core", "2.0")) {
            throw new ParserConfigurationException("Parser does not support DOM Level 2");
        }

        // A null version accepts any version of the Traversal feature.
        if (!contentDOMImpl.hasFeature("Traversal", null)) {
            throw new ParserConfigurationException(
                    "The provided JAXP parser does not support DOM DocumentTraversal, as IXSIL requires.");
        }

        return content;
    }

    final Document parseDocument(InputStream inputstream)
            throws Exception {
        EntityResolver entityResolver = null;

        InputSource inputSource = new InputSource(inputstream);

        Document document = getDocumentBuilder().parse(inputSource);
        // The stream is closed only after a successful parse. If parse throws, it stays open for
        // the caller.
        inputstream.close();

        return document;
    }

    final URL getClassResource(Class forClass) {
        // For java.lang.String this gives "/java/lang/String.class". The leading slash makes
        // getResource resolve from the classpath root instead of the class's package.
        String resName = new StringBuffer().append("/").append(forClass.getName().replace('.', '/')).append(".class").toString();
        // The lookup runs in doPrivileged so it is checked against this code's permissions rather
        // than those of its callers.
        return (URL)(URL)AccessController.doPrivileged(new ResourceLookupAction(this,forClass, resName));
    }

    final String getNoNamespaceSchemaLocation() {
        return m_noNamespaceSchemaLocation;
    }

    final void setNoNamespaceSchemaLocation(String set) {
        m_noNamespaceSchemaLocation = set;
    }

    final String getSchemaLocations() {
        return m_schemaLocations;
    }

    /**
     * This only stores the string. It is read when the next builder is configured.
     */
    final void setSchemaLocations2(String schemaLocation) {
        m_schemaLocations = schemaLocation;
    }

    final ErrorHandler getErrorHandler() {
        return m_errorHandler;
    }

    final void setErrorHandler(ErrorHandler newErrorHandler) {
        m_errorHandler = newErrorHandler;
    }

    final int getValidation() {
        return m_validation;
    }

    /**
     * The value is not range-checked here. Values other than 0, 1 or 2 fail later in
     * SchemaParserSettings.setValidating. An existing handler is kept, including when switching
     * back to 1.
     */
    final void setValidation(int value) {
        m_validation = value;

        // validating the document but having no errorhandler
        if (m_validation != 1 && m_errorHandler == null)
            setErrorHandler(new DefaultErrorHandler(this));
    }

    final boolean getIgnoreWhitespace() {
        return m_ignoreWhitespace;
    }

    final void setIgnoreWhitespace(boolean val) {
        m_ignoreWhitespace = val;
    }

    /**
     * Instantiates the configured class only to prove it loads, then returns its name, not the
     * instance. If the property is unset, the class name passed to forName is null.
     */
    static final String instantiateDefaultFactory()
            throws IllegalAccessException, InstantiationException, ClassNotFoundException {
        String defaultFactory = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
        DocumentBuilderFactory factory =
                (DocumentBuilderFactory) Class.forName(defaultFactory).newInstance();
        return defaultFactory;
    }

    /**
     * used to set the parser to use
     */
    static void setDefaultFactoryClass(String fullClassName) {
        // Null leaves the current factory property unchanged.
        if (fullClassName == null) return; // no parser sets
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", fullClassName);
    }
}
