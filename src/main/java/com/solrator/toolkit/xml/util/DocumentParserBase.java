package com.solrator.toolkit.xml.util;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * DOM Document Parser.
 * <p>
 * The parser supports:
 * <ul>
 * <li>JAXP compatible XML parser</li>
 * <li>no validation (structural validation only)</li>
 * <li>DTD validation</li>
 * <li>XML Schema validation</li>
 * </ul>
 * JAXP requires <code>javax.xml.parsers.DocumentBuilderFactory</code> system property.
 */

abstract class DocumentParserBase implements JAXParserConstants {
    protected boolean m_ignoreWhitespace=false;
  	/**
  	 * Validation type as last given to setValidation. Only value 1 stops setValidation from
  	 * installing the default error handler.
  	 */
  	protected int m_validation=0;
	protected ErrorHandler m_errorHandler = null;

    /** SchemaLocations is a String containing whitespace separated pairs of namespaces and their schema locations.
     *  Allowed separators are spaces, tabs and line feeds.
     *  Pairs can separated by spaces and/or line feeds.
     */
	protected String m_schemaLocations = null;


    /** NoNamespaceSchemaLocation is URL of a schema document that has no targetNamespace. */
    protected String m_noNamespaceSchemaLocation = null;

    /**
    *  Sets DocumentBuilder Factory class.
    *  @param className DocumentBuilder Factory class name.
    */
    static void setDocumentBuilderFactory(String className) {
	   // A null name leaves the property untouched. The property is JVM-wide, so it affects every
	   // later DocumentBuilderFactory.newInstance call in the process.
	   if (className==null) return;
	   System.setProperty("javax.xml.parsers.DocumentBuilderFactory",className);
    }
    
    /**
    *  Returns name of DocumentBuilder Factory  class, after checking that it can be instantiated.
    *  @return JAXP parser class name set in the system property
    */

    static final String getDocumentBuilderFactoryClass() throws ClassNotFoundException,InstantiationException,IllegalAccessException {
      // Instantiating the class makes load or construction failures reach the caller here rather
      // than at parse time. A null property makes Class.forName throw NullPointerException.
      String name=System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
      DocumentBuilderFactory factory=(DocumentBuilderFactory) Class.forName(name).newInstance();
      return name;
    }


    /**
     * Controls whether the parser is to ignore element content whitespace.
     * Input in which the indenting and formatting whitespace embedded
     * in element tags is ignored.
     * This flag should be set true if the parser is used to extract documents
     * from which the document formatting is to be removed.
     *
     * @param flag iff true tells the parser to ignore element content whitespace.
     */
    final void setIgnoreWhitespace(boolean flag) {
        m_ignoreWhitespace = flag;
    }

    /**
     * Get the setting of the ignore element content whitespace flag for this parser.
     *
     * @return iff true, document is parsed without element content whitespace.
     */
    final boolean isIgnoreWhitespace() {
        return m_ignoreWhitespace;
    }

    /**
     * Sets the validation type. Unless the type is 1, a default error handler
     * is installed when none is set.
     * @param validationType Type of validation support.
     */
    final void setValidation(int validationType) {
    	m_validation=validationType;
        // The default handler is installed only when none is set, so a handler set earlier
        // survives a later call.
        if (m_validation!=1 && m_errorHandler==null) {
          setErrorHandler(new DOMUtilsErrorHandler(this));
        }
    }

    /**
     * get the validation type.
     */
    final int getValidation() {
    	return m_validation;
    }

    /**
     * This method will allow SAX error messages to be passed.
     * If set, the errorHandler will receive notification of parse errors
     * and warnings during the parsing of the XML source.
     */
    final void setErrorHandler(ErrorHandler errorHandler) {
        m_errorHandler = errorHandler;
    }

    final ErrorHandler getErrorHandler() {
        return m_errorHandler;
    }

    final void setSchemaLocations2(String schemaLocation) {
      m_schemaLocations=schemaLocation;
    }

    final String getSchemaLocations() {
    	return m_schemaLocations;
    }

    /** Set no target namespace schema location. */
    final void setNoNamespaceSchemaLocation(String noTargetNamespaceSchemaLocation) {
      m_noNamespaceSchemaLocation=noTargetNamespaceSchemaLocation;
    }

    final String getNoNamespaceSchemaLocation() {
    	return m_noNamespaceSchemaLocation;
    }

   final URL findClassResource(final Class type) {
     // Absolute resource path of the class file; for example java.lang.String becomes
     // "/java/lang/String.class". The lookup runs privileged, so it uses this class's permissions
     // rather than those of its callers.
     final String resourceName="/"+type.getName().replace('.','/').concat(".class");
     return (URL) AccessController.doPrivileged(new PrivilegedAction() {
       public Object run() {
         return type.getResource(resourceName);
       }
     });
   }


    /*************************************************************************************************
    *   <h3>Document parsing tools that use JAXP parser.</h3>
    *  The methods of this class allow the parsing of an XML document
    * using the document {JAXP Document Builder Factory}.
    * The parsers are namespace aware.<br>
    *
    **************************************************************************************************/

   /**
    * Parses XML document from inputstream, returning its DOM representation.
    *
    * @param is Input document stream. The method closes the stream after parsing.
    * @return A DOM Document representing the parsed XML document stream.
    * @exception Exception JAXP related exceptions - catch and handle
    */
   final Document parseDocument(InputStream is) throws Exception{
     Document document=null;
     InputSource inputSource=new InputSource(is);
     // The stream is closed whether parse returns normally or throws.
     try {
       document= getDocumentBuilder().parse(inputSource);
     } finally {
   	   is.close();
     }
     return document;
   }

   /**
    * This method returns a DocumentBuilder using DocumentBuilder factory.
    * The DocumentBuilder must be namespace aware and support DOM Level 2 Core and Traversal.
    *
    * @return a DocumentBuilder for parsing.
    */
   protected final DocumentBuilder getDocumentBuilder()
                                     throws SAXNotSupportedException, SAXNotRecognizedException,ParserConfigurationException {
     boolean loadExternalDTD=false;
     switch (m_validation) {
     case 0: loadExternalDTD=true; break;
     case 2: loadExternalDTD=true; break;
     default: loadExternalDTD=false; break;
     }

     // A fresh factory is built on every call, so setter changes apply to the next builder. The
     // two external-entity features are turned off after the subclass hooks so that none of them
     // can turn those features back on.
     DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
     configureFactory(factory);
     setValidating(factory);
     setSchemaLocations(factory);
     setAdditionalFeatures(factory);
     disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
     disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
     DocumentBuilder builder = factory.newDocumentBuilder();
     // A null handler, possible when validation type 1 was set without a handler, lets the parser
     // use its own default behaviour.
     builder.setErrorHandler(m_errorHandler);
     // Capabilities are checked on the builder actually produced. Each missing one ends in
     // ParserConfigurationException, so a caller never gets a builder lacking namespaces, DOM
     // Level 2 Core or Traversal.
     if (!builder.isNamespaceAware()) throw new ParserConfigurationException("The XML parser is not namespace aware !");
     DOMImplementation domImplementation= builder.getDOMImplementation();
     if (!domImplementation.hasFeature("Core","2.0")) throw new ParserConfigurationException("Parser does not support DOM Level 2");
     if (!domImplementation.hasFeature("Traversal",null)) throw new ParserConfigurationException("The provided JAXP parser does not support DOM DocumentTraversal, as IXSIL requires.");
     return builder;
   }

   /**
    * Configures the factory.
    * @param factory factory instance to configure.
    */

   final void configureFactory(DocumentBuilderFactory factory) throws SAXNotSupportedException, SAXNotRecognizedException {
     // Required: getDocumentBuilder rejects any builder that is not namespace aware.
     factory.setNamespaceAware(true);
     factory.setIgnoringElementContentWhitespace(m_ignoreWhitespace);
     factory.setIgnoringComments(false); // keep comments
     factory.setExpandEntityReferences(false); // keep entity references
   }

   /**
    * A parser that does not recognise the feature throws ParserConfigurationException. That is
    * swallowed so the builder is still created, without the feature being disabled.
    */
   private static void disableFeature(DocumentBuilderFactory factory, String feature) {
     try {
       factory.setFeature(feature, false);
     }
     catch (ParserConfigurationException e) {
       // feature not supported by this parser
     }
   }

   /**
    * Subclass hooks, called by getDocumentBuilder in this order, after configureFactory.
    */
   protected abstract void setValidating(DocumentBuilderFactory factory) throws SAXNotSupportedException,SAXNotRecognizedException;
   protected abstract void setSchemaLocations(DocumentBuilderFactory factory) throws SAXNotSupportedException,SAXNotRecognizedException;
   protected abstract void setAdditionalFeatures(DocumentBuilderFactory factory);
   
   /**
    * Goes through setValidation so the default error handler rule applies.
    */
   DocumentParserBase(int validation) {
     setValidation(validation);
   }
   
   /**
    * Leaves validation at 0 and no error handler installed.
    */
   DocumentParserBase() {
   }

   /**
    * Sets JVM-wide JAXP properties, replacing any factory chosen earlier through
    * setDocumentBuilderFactory.
    */
   static void setDefaultParserProperties() {
     System.setProperty("javax.xml.transform.TransformerFactory","org.apache.xalan.processor.TransformerFactoryImpl");
     System.setProperty("javax.xml.parsers.DocumentBuilderFactory","org.apache.xerces.jaxp.DocumentBuilderFactoryImpl");
     System.setProperty("javax.xml.parsers.SAXParserFactory","org.apache.xerces.jaxp.SAXParserFactoryImpl");
   }



}
