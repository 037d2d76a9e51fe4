package com.solrator.toolkit.xml.util;

import iaik.ixsil.util.Utils;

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
 *  Base class for configuration of JAXP XML parser.
 *  Subclasses configure Apache Xerces or a generic JAXP parser.
 *  The following flags will be set :
 *  <ul>
 *  <li>
 *    Namespace aware flag 
 *  </li>
 *  <li>
 *    Parser shall <b>not</b> expand entity references
 *  </li>
 *  <li>
 *    Document builder shall <b>not</b> eliminate comments
 *  </li>
 *  <li>
 *    optional validation by DTD or XSD
 *  </li>
 *  <li>
 *    Create a default errorHandler for the document builder if validating
 *    and none specified
 *  </li>
 *  <li>
 *    The parser must support DOM level 2 (Core and Traversal)
 *  </li>
 *  </ul>
 *
 * <b>NOTE :</b> This is an internal class.
 *
 */
abstract class DocumentBuilderSetup implements JAXParserConstants {

  protected boolean m_ignoreWhitespace;
  protected String m_noNamespaceSchemaLocation;
  protected String m_schemaLocations;
  protected ErrorHandler m_errorHandler;
  protected int m_validation;



  /**
   *  Create the DocumentBuilderSetup
   */
  DocumentBuilderSetup () {
    m_ignoreWhitespace = false;
    m_noNamespaceSchemaLocation = null;
    m_schemaLocations = null;
    m_errorHandler = null;
    // The field is set directly, so no default error handler is created here, unlike the int
    // constructor.
    m_validation = 0;
  }



  /**
   *  Create the DocumentBuilderSetup and sets the type of validation 
   *  to use
   *
   * @param validation specifies which validation technologie to use
   * 
   * @see     #getValidation()
   * @see     #setValidation(int)
   * @see     JAXParserConstants#VALIDATION_DTD
   * @see     JAXParserConstants#VALIDATION_XSD
   * @see     JAXParserConstants#VALIDATION_OFF
   */
  DocumentBuilderSetup (int validation) {
    m_ignoreWhitespace = false;
    m_noNamespaceSchemaLocation = null;
    m_schemaLocations = null;
    m_errorHandler = null;
    // m_errorHandler is null at this point, so a validating mode always receives the default
    // handler.
    setValidation (validation);
  }



  /**
   * Apply the schema locations.
   *
   * @param dbf the DocumentBuilderFactory to set the schema locations.
   */
  protected abstract void setSchemaLocations (DocumentBuilderFactory dbf)
    throws SAXNotRecognizedException, SAXNotSupportedException;



  /**
   * Applies the validation setting.
   *
   * @param dbf the DocumentBuilderFactory to set the validation on.
   */
  protected abstract void setValidating (DocumentBuilderFactory dbf)
    throws SAXNotRecognizedException, SAXNotSupportedException;


  /**
   * Applies additional DocumentBuilderFactory specific features.
   *
   * @param dbf the DocumentBuilderFactory
   */
  protected abstract void setAdditionalFeatures 
    (DocumentBuilderFactory dbf);


  /**
   * System properties are JVM-wide, so this changes which implementation every later JAXP
   * newInstance call in the process picks, not only those made here.
   */
  static void setDefaultFactoryProperties () {
      // portable way: system properties also affect JAXP!
      /*
      * Selects Xalan and Xerces as the default JAXP implementations
      * by setting the corresponding system properties.
      * The document builder factory can later be changed with
      * setFactoryClassName.
      */
    java.lang.System.setProperty
      ("javax.xml.transform.TransformerFactory", 
       "org.apache.xalan.processor.TransformerFactoryImpl");
    // Read by DocumentBuilderFactory.newInstance in getDocumentBuilder and by getFactoryClassName.
    java.lang.System.setProperty
      ("javax.xml.parsers.DocumentBuilderFactory",
       "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl"); 
    java.lang.System.setProperty
      ("javax.xml.parsers.SAXParserFactory", 
       "org.apache.xerces.jaxp.SAXParserFactoryImpl");
  }



  /**
   * Sets the flags shared by all subclasses. getDocumentBuilder calls it before the subclass
   * hooks, so a subclass can override any of these flags.
   */
  final void configureFactory (DocumentBuilderFactory dbf) 
    throws SAXNotRecognizedException, SAXNotSupportedException {
    // all the attributes are set
    dbf.setNamespaceAware (true); // MUST BE!

    /* --- optional params for performance optimization --- */
    boolean ignoreElementWhiteSpace = m_ignoreWhitespace;
    // JAXP drops element content whitespace only when it can see the content model, so in practice
    // this setting has effect only while validating.
    dbf.setIgnoringElementContentWhitespace (ignoreElementWhiteSpace);

    // we do not validate here
    
    // dont ignore comments
    dbf.setIgnoringComments (false);
    
    // no expansion of entity references in document
    dbf.setExpandEntityReferences (false);

    Utils.setSecureProcessing (dbf);

    return;
  }


  /**
   * Returns a newly configured <code>DocumentBuilder</code>.
   * <br>The <code>ErrorHandler</code> of this setup is assigned to it.
   *
   * @return the <code>DocumentBuilder</code> object ready to parse documents
   *
   * @exception ParserConfigurationException if the xml parser could not be properly configured
   *            or does not support namespaces or DOM Level 2
   */
  final protected DocumentBuilder getDocumentBuilder ()
    throws ParserConfigurationException, 
	   SAXNotRecognizedException, SAXNotSupportedException  {
    boolean maybeValidation;
    maybeValidation = false;
    switch (m_validation) {
    case 0:
    case 2: 
      maybeValidation = true; 
      break;
    default: 
      break;
    }

    // a new factory on every call

    DocumentBuilderFactory dbf = 
      DocumentBuilderFactory.newInstance ();
    // The order matters: base flags first, then validation, then schema locations, then
    // parser-specific features, so later settings win over earlier ones.
    configureFactory (dbf);
    setValidating (dbf);
    setSchemaLocations (dbf);
    setAdditionalFeatures (dbf);

    // We get the document builder
    DocumentBuilder builder = dbf.newDocumentBuilder ();
      
    try {
      // Error Handler is associated with it
      builder.setErrorHandler (m_errorHandler);
   
      // check that the XML parser is namespace aware !
      if (!builder.isNamespaceAware ()) {
	  // Namespace awareness was requested in configureFactory; this rejects a factory that ignored
	  // that request.
	  throw new ParserConfigurationException ("The XML parser is not namespace aware !" );
      }
    } catch (ParserConfigurationException pce) {
      throw pce;
    }

    // check that the DocumentBuilder supports DOM Level 2

    DOMImplementation impl = builder.getDOMImplementation();

    try {
      // Requires DOM Level 2 Core from the builder's implementation, otherwise building fails
      // here.
      if (!impl.hasFeature("Core", "2.0")) {
        throw new ParserConfigurationException ("Parser does not support DOM Level 2");
      }
    } catch (ParserConfigurationException pce) {
      throw pce;
    }
    try {
      // A null version asks whether any version of Traversal is supported.
      if (!impl.hasFeature ("Traversal", null /* any version */)) {
        throw new ParserConfigurationException ("The provided JAXP parser does not support " +
                                                "DOM DocumentTraversal, as IXSIL requires.");
      }
    } catch (ParserConfigurationException pce) {
      throw pce;
    }

    return (builder);
  }


  /**
   * <p>
   * Parses an XML stream to a Document.
   * <br>The stream is closed after it has been parsed.
   * </p> 
   *
   * @exception Exception any exception during parsing the document
   * @see #isIgnoreWhitespace
   */
  final Document parse (InputStream inputStream)  
    throws Exception {
    Document document = null;
    InputSource is  = new InputSource (inputStream); 
    
    try {
      document = getDocumentBuilder ().parse (is);
    } finally {
      // Runs whether or not parse returns normally.
      inputStream.close ();
    }

    return (document);
  }



  /**
   * Returns the URL of the class file of the given Class,
   * looked up with the Class's getResource inside a privileged block.
   * Returns null if the resource can not be found.
   */
  final URL getClassResourceUrl (final Class cls) {
    // The leading slash makes the name absolute, so it is not resolved against the package of cls.
    // For example, java.lang.String becomes "/java/lang/String.class".
    final String resourceName = 
      "/" + cls.getName().replace('.', '/') + ".class";
    
    // Runs with this class's permissions, so a caller without resource permission can still do the
    // lookup under a security manager.
    return (URL) 
      AccessController.doPrivileged (new PrivilegedAction () {
	  public Object run() {
	    return (cls.getResource (resourceName));
	  }
	});
  }





  // Getters and Setters

  /**
   * Returns the XML schema subresource path if a no schema namespace location override is specified.
   * The XML schema subresource path is the full path of the schema 
   * from the level of the Class.getResource (..). 
   * This location can be null, if Xerces should load the XSD from wherever it finds it.
   * 
   * @see     #setNoNamespaceSchemaLocation(String)
   */
  final String getNoNamespaceSchemaLocation () {
    return m_noNamespaceSchemaLocation;
  }


  /**
   * Specifies the default XML subschema resource path 
   * when no specific helper schema is already known in the document to validate.
   * The XML schema subresource path is the full path of the schema 
   * from the level of the Class.getResource (..). 
   * This location can be null, if Xerces should load the XSD from wherever it finds it.
   * 
   * @see     #getNoNamespaceSchemaLocation()
   */
  final void setNoNamespaceSchemaLocation (String noNamespaceSchemaLocation) {
    // Null clears the location, and setSchemaLocations in the subclasses then skips the matching
    // property.
    if (noNamespaceSchemaLocation != null) { 
      m_noNamespaceSchemaLocation = noNamespaceSchemaLocation;
    } else {
      m_noNamespaceSchemaLocation = null;
    }
  }



  /**
   * Returns the XML schema subresource path of the main schema for the namespaces.
   * The XML schema subresource path is the full path of the schema 
   * from the level of the Class.getResource (..). 
   * This location can be null, if Xerces should load the XSD from wherever it finds it.
   * 
   * @see     #setSchemaLocations(String)
   */
  final String getSchemaLocations () {
    return m_schemaLocations;
  }



  /**
   * Specifies the main XML subschema resource path 
   * for a namespace of a document to validate (XML XSD).
   * The XML subschema resource path is the full path of the schema 
   * from the level of the Class.getResource (..). 
   * 
   * @see     #getSchemaLocations()
   */
  final void setSchemaLocations (String schemaLocations) {
    // Null clears the value, and the subclasses then leave the schema location property unset.
    if (schemaLocations != null) { 
      m_schemaLocations = schemaLocations;
    } else {
      m_schemaLocations = null;
    }
  }




  /**
   * Returns the <code>ErrorHandler</code> assigned to the 
   * <code>DocumentBuilder </code> for parsing documents.
   * Can be null.
   * 
   * @see     #setErrorHandler(ErrorHandler)
   */
  final ErrorHandler getErrorHandler () {
    return m_errorHandler;
  }





  /**
   * Specifies the <code>ErrorHandler</code> to assign
   * to the DocumentBuilder returned by the <code>getDocumentBuilder</code>
   * method.
   *
   * @see     #getErrorHandler()
   */
  final void setErrorHandler (ErrorHandler errorHandler) {
    m_errorHandler = errorHandler;
  }






  /**
   * Returns the specified type of validation.
   *
   * @see     #setValidation(int)
   * @see     JAXParserConstants#VALIDATION_DTD
   * @see     JAXParserConstants#VALIDATION_XSD
   * @see     JAXParserConstants#VALIDATION_OFF
   */
  final int getValidation () {
    return (m_validation);
  }



  /**
   * Sets the type of validation for JAXP.
   * If validating and no ErrorHandler is set, a default one is assigned.
   *
   * @see     #getValidation()
   * @see     JAXParserConstants#VALIDATION_DTD
   * @see     JAXParserConstants#VALIDATION_XSD
   * @see     JAXParserConstants#VALIDATION_OFF
   */
  final void setValidation (int validation) {
    // an unknown validation type makes getDocumentBuilder throw a runtime exception
    m_validation = validation;

    // Every value except 1, including unknown ones, counts as validating here. A handler that is
    // already set is kept. A later setErrorHandler call replaces the default one, and passing null
    // leaves none.
    if (m_validation != 1 && // if validating
        m_errorHandler == null) // and no errorhandler set
      // create a default one
      setErrorHandler (new f (this));
  }




  /**
   * @return true if XML parser is configured to ignore element content whitespace.
   * @see setIgnoreWhitespace
   */
  final boolean isIgnoreWhitespace () {
    return m_ignoreWhitespace;
  }





  /**
   * If <code>ignoreWhitespace</code> is <code>true</code>, the parser created by this class is configured
   * to ignore all white space, that is, whitespace between a start tag and a 
   * contained child element that is also a start tag.
   * <p>
   * By default, ignoring element content whitespace is false.
   * </p>
   * <p>
   * It is recommended to always set this value to <code>false</code> so that
   * the hashes calculated over signature canonicalisations are done with all
   * textual nodes present.
   * </p>
   */
  final void setIgnoreWhitespace (boolean ignoreWhitespace) {
    m_ignoreWhitespace = ignoreWhitespace;
  }


  /**
   * Checks that the factory class can be instantiated.
   *
   * @return the class name of the javax.xml document builder factory to be used by default.
   */
  static final String getFactoryClassName ()
  throws IllegalAccessException, InstantiationException, ClassNotFoundException {
  String factoryClassName = System.getProperty("javax.xml.parsers.DocumentBuilderFactory");
  // The instance is created only to prove the class loads and has an accessible no-arg
  // constructor. If the property is unset, Class.forName receives null and throws
  // NullPointerException.
  DocumentBuilderFactory factory = 
    (DocumentBuilderFactory)Class.forName(factoryClassName).newInstance();

    return factoryClassName;
  }


  /**
   * Can be used by application to change the default factory class. This must be done before any use of document builder.
   *
   * @param factoryClassName the fully qualified class name of your factory class.
   */
  static void setFactoryClassName (String factoryClassName) {
    // Null leaves the current property, and so the current factory choice, unchanged.
    if (factoryClassName == null) {
      return;
    }
    
    // Affects only factories created after this call, anywhere in the JVM.
    java.lang.System.setProperty
      ("javax.xml.parsers.DocumentBuilderFactory",
       factoryClassName);
  }



}
