package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  Class representing the W3C XML Signature <i>http://www.w3.org/TR/1999/REC-xslt-19991116</i>
 *  (XSLT Transform IC) algorithm.
 */
public class TransformImplXSLT
	extends Transform
{

//              Constants
//-----------------------------------------------------------------------------
// class constants
//-----------------------------------------------------------------------------

  protected static final int ESXLT_DISABLED = 0;

  /**
   * Probe outcome meaning a Java extension function in the test stylesheet ran. transform() then
   * refuses every call. ESXLT_DISABLED is the only state in which it proceeds.
   */
  protected static final int EXSLT_ENABLED = 1;

  /**
   * Probe outcome when the test document could not be parsed, run or read back. transform()
   * refuses to run in this state too.
   */
  protected static final int EXSLT_UNKNOWN = 2;

  /** The Default algorithm URI. */
  protected final static String DEFAULT_ALGORITHM_URI_
			= "http://www.w3.org/TR/1999/REC-xslt-19991116";

  /** The namespace of the style-sheet element. */
  protected final static String NAMESPACE_URI_XSLT_ 
			= "http://www.w3.org/1999/XSL/Transform";

  /** The local name of the style-sheet element. */
  protected final static String STYLESHEET_TAG_      = "stylesheet";

  /** The synonym local name of the style-sheet element. */
  protected final static String STYLESHEET_TAG_SYNONYM_  = "transform";

//              Attributes
//-----------------------------------------------------------------------------

  /** The DOM element of the XSLT style-sheet. */
  protected Element styleSheetDOMElem_ = null;

  /** The <i>URIResolver</i> used in the transform. */
  protected URIResolver uRIResolver_ = null;

  /** The transformer. */
  protected Transformer transformer_ = null;

  /** The Base URI of the style-sheet document. */
  protected URI styleSheetURI_ = null;
  
  /* static fields*/
  static int secureProcessingState = ESXLT_DISABLED;
  
  // allow for user to disable secure processing check
  static boolean secureProcessingEnabled = true;
  
  static {
      
    // This block runs after secureProcessingState has been initialised to ESXLT_DISABLED, so the
    // probe transform built by checkSecureProcessing() passes the gate in transform(). The state
    // only changes once the probe has returned.
    String desired = System.getProperties().getProperty("com.solrator.toolkit.xml.confirmSecureProcessingEnabled");    
    if (desired != null) {
        // enabled unless set to "false"
        secureProcessingEnabled = !desired.equalsIgnoreCase("false");
    }
    
    // Only the value "false", in any case, turns the check off. In that case no probe runs, the
    // state stays ESXLT_DISABLED and every transform is allowed.
    if (secureProcessingEnabled) {
        // check whether Java extension functions can run in XSLT
        secureProcessingState = checkSecureProcessing();
    }
  }
  



//          Constructors
//-----------------------------------------------------------------------------

	/**
  	 *  Constructs a Transform implementation of XSLT type.
  	 */
	public TransformImplXSLT() 
	{
    	    // The URI is a fixed literal, so the checked URIException is rethrown unchecked rather
    	    // than declared.
    	    try
    	    {
      		setURI(new URI(DEFAULT_ALGORITHM_URI_));
    	    }
    	    catch(URIException uriE)
    	    {
      		throw new IXSILRuntimeException("IXSILRuntime.01", uriE);
    	    }
	}





  	// Checks whether the environment blocks Java extension functions,
        // which shows that the secure processing feature is in effect.
        private static int checkSecureProcessing()
	{
		// Runs a stylesheet that calls java.lang.Integer.valueOf on the attribute value 20 through
		// the java: extension namespace. It goes through the same createTransformer() path,
		// Utils.setSecureProcessing included, as real transforms do. Getting 20 back inside result
		// means the extension call ran.
		TransformImplXSLT probe = new TransformImplXSLT();
		//run a transform here to see if it works
            String transStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
    			"<dsig:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xslt-19991116\""+
			" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">" +
        		"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:java=\"http://xml.apache.org/xalan/java\" exclude-result-prefixes=\"java\">" +
        		"<xsl:template match=\"number\">"+
        		"<xsl:variable name=\"integer\" select=\"java:java.lang.Integer.valueOf(string(@input))\"/>"+
        		"<xsl:variable name=\"intValue\" select=\"java:toString($integer)\"/>" +
        		"<result><xsl:value-of select=\"$intValue\"/></result>" +
        		"</xsl:template>" +
        		"</xsl:stylesheet>" +
			"</dsig:Transform>";
		String xmlStr = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><number input=\"20\"/>";
		// Both inputs are ASCII literals, so their ASCII bytes are also valid under the declared
		// UTF-8 encoding.
		byte[] transformBytes = Util.toASCIIBytes(transStr);
		byte[] xml = Util.toASCIIBytes(xmlStr);
		// create DOM for the Transform element holding the test stylesheet
		ByteArrayInputStream bais = new ByteArrayInputStream(transformBytes);
		Document signatureDocument = null;
		try{
			// If the fixed probe document fails to parse, the outcome is left unknown rather than
			// treated as passed.
			signatureDocument = DOMUtils.createDocumentFromXMLInstance(bais, null, 1, null, null);
		}catch(DOMUtilsException e){return EXSLT_UNKNOWN;}

		try{
			probe.setParameters(signatureDocument.getDocumentElement());
			probe.setInput(new ByteArrayInputStream(xml),null);
			Object result = probe.transform();
			// On success transform() returns a ByteArrayInputStream; anything else counts as
			// unknown.
			if (result instanceof ByteArrayInputStream) {
				InputStream resultStream = (InputStream)result;
				// The buffer holds the whole result, so the marker check below sees all of it.
				byte[] resultBytes = new byte[resultStream.available()];
				int rc = resultStream.read(resultBytes);
				while (rc >= 0) {
					rc = resultStream.read(resultBytes);
				}

				String resultText = Util.toASCIIString(resultBytes);
				// Any output lacking the marker counts as disabled, the only state in which
				// transform() runs.
				if (resultText.indexOf("<result>20</result>") >= 0) {
					// extension function was executed
					return EXSLT_ENABLED;
				}else{
					return ESXLT_DISABLED;//disabled
				}

			}else{
				return EXSLT_UNKNOWN;
			}
		}catch(AlgorithmException e){
			// Any failure while running the probe gives EXSLT_UNKNOWN, which also stops
			// transform().
			return EXSLT_UNKNOWN;
		}catch(IOException e){
			return EXSLT_UNKNOWN;
		}
	}




//            Public methods
//-----------------------------------------------------------------------------

	/**
	 * Loads the XSLT style-sheet element from the given DOM element 
         * (transform element). 
	 *
 	 * @param 	transformElement 
                        The DOM representation of the transform element, 
                        it should be a DSIG <i>Transform</i> element.
 	 * @exception 	AlgorithmException 
                        If the transform element contains no XSLT
                        <i>stylesheet</i> or <i>transform</i> element.
	 */
	public void setParameters(Element transformElement)
		throws AlgorithmException
	{
		Utils.checkArgForNull(transformElement, "transformElement");


		// If both names are present, a stylesheet child is preferred over a transform child.
		// styleSheetURI_ is left unchanged.
		Element child = 
			DOMUtils.getChildElementByTagNameNS(transformElement, 
                                                NAMESPACE_URI_XSLT_, 
                                                STYLESHEET_TAG_, 
                                                1);
		if (child == null) {
			child = 
				DOMUtils.getChildElementByTagNameNS(transformElement, 
								    NAMESPACE_URI_XSLT_, 
								    STYLESHEET_TAG_SYNONYM_, 
								    1);
			if (child == null) {
				// Neither XSLT root name appears as a child of the transform element.
				throw new AlgorithmException("Algorithm.38");
			}
		}
		styleSheetDOMElem_ = child;

	}




	/**
	 * Sets a style-sheet element as a DOM element of the 
         * XSLT style-sheet element 
	 *
 	 * @param 	styleSheetDOMElem 
                        The style-sheet DOM element.
 	 * @param 	styleSheetURI 
                        The Base URI of the style-sheet document.
 	 * @exception 	AlgorithmException 
		If the parameter is not appropriate for the Transform.
	 */
	public void setStyleSheet(Element styleSheetDOMElem, URI styleSheetURI)
		throws AlgorithmException
	{
		Utils.checkArgForNull(styleSheetDOMElem, "styleSheetDOMElem");

		// For a local name other than stylesheet the first check throws. The catch then accepts
		// the synonym transform and throws for any other name. In both cases the namespace must be
		// the XSLT one.
		try{
			Utils.checkArgForCondition("styleSheetDOMElem", 
						!STYLESHEET_TAG_.equals(styleSheetDOMElem.getLocalName()));
		}catch(IXSILIllegalArgumentException e){
			Utils.checkArgForCondition("styleSheetDOMElem", 
						!STYLESHEET_TAG_SYNONYM_.equals(styleSheetDOMElem.getLocalName()));
		}		


		Utils.checkArgForCondition("styleSheetDOMElem", 
					   !NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem. 
									      getNamespaceURI()));

		styleSheetDOMElem_ = styleSheetDOMElem;	
		// May be null; createTransformer() then falls back to the input URI as system id.
		styleSheetURI_ = styleSheetURI;

	}




	/**
	 * Sets an external XSLT style-sheet XML document. 
	 *
 	 * @param 	styleSheetXMLStream 
                        The input stream of the XML document containg the
			XSLT style-sheet as a root element. 
 	 * @param 	styleSheetURI 
                        The Base URI from which the style-sheet document is obtained.
 	 * @exception 	AlgorithmException 
			If the XML document does not contain the <i>stylesheet</i>
			root element nor the <i>transform</i> root element in the 
			XSLT namspace or if the stream does not contain a valid
			XML document.
	 */
	public void setStyleSheet(InputStream styleSheetXMLStream, URI styleSheetURI)
		throws AlgorithmException
	{
		Utils.checkArgForNull(styleSheetXMLStream, "styleSheetXMLStream");

		try{
			// Parsed with the same base URI that is kept for createTransformer().
			Document signatureDocument = 
				DOMUtils.createDocumentFromXMLInstance(styleSheetXMLStream, 
								       styleSheetURI, 
								       1,
								       null,
								       null);
			Element rootElement = signatureDocument.getDocumentElement();

			if (rootElement == null){
				throw new AlgorithmException("Algorithm.38");
			}

			String rootElementName = rootElement.getLocalName();

			// The root must be named stylesheet or transform and be in the XSLT namespace.
			// Anything else yields Algorithm.39 with the name and namespace that were found.
			if ((STYLESHEET_TAG_.equals(rootElementName) ||
					STYLESHEET_TAG_SYNONYM_.equals(rootElementName)) &&
					NAMESPACE_URI_XSLT_.equals(rootElement.getNamespaceURI())){
				styleSheetDOMElem_ = rootElement;
				styleSheetURI_ = styleSheetURI;
			}
			else{
				Object [] msgParams = {rootElement.getLocalName() + " in NS " +
					rootElement.getNamespaceURI()};

				throw new AlgorithmException("Algorithm.39", msgParams);
			}
		}
		catch(DOMUtilsException domUtilsE){
			// Parse errors surface as Algorithm.40 with the cause attached.
			throw new AlgorithmException("Algorithm.40", domUtilsE);
		}
	}




	/**
	 * Sets the URIResolver that is handed to the transformer factory
         * and to the transformer created for the XSLT style-sheet.
	 *
 	 * @param 	uRIResolver 
                        The URIResolver to be assigned to the transform.
	 * @see	<i>URIResolver</i> interface.
	 */
	public void setURIResolver(URIResolver uRIResolver)
	{
		// Read only when the transformer is built, so it must be set before transform(). With
		// null, no resolver is installed.
		uRIResolver_ = uRIResolver;
	}




	/**
	 * Returns the URIResolver for the transform. 
	 *
 	 * @return	The <i>URIResolver</i> of the transform.
 	 * @exception 	AlgorithmException 
	*/ 
	public URIResolver getURIResolver()
		throws AlgorithmException
	{
		return uRIResolver_;
	}




	/**
	 * Creates a <i>Transform</i> DSIG element and returns 
         * the created DOM element.
	 *
 	 * @param signatureDOMDoc 
                        The signature document DOM representation.
	 * @return	The DOM representation of the transform element.
	 * @exception 	AlgorithmException 
                        If the transform cannot be represented by the Element
	 */ 	  
	public Element toElement(Document signatureDOMDoc)
		throws AlgorithmException
	{
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

		if (uri_ == null) {
			throw new AlgorithmException("Algorithm.20");	
		}
		if (styleSheetDOMElem_ == null) {
			throw new AlgorithmException("Algorithm.41");
		}
		// The configured prefix carries its trailing colon, or is empty for the default namespace,
		// so it is prepended as is.
		Element transformElem = 
			signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
						IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
							  "Transform");
		transformElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
					     "Algorithm", uri_.toString()); 


		// A stylesheet from another document is deep-copied in. One already owned by
		// signatureDOMDoc is moved, because appendChild detaches a node from its current parent.
		if (signatureDOMDoc != styleSheetDOMElem_.getOwnerDocument()) {
			transformElem.appendChild(signatureDOMDoc.importNode(styleSheetDOMElem_, 
									     true));
		}
		else{
			transformElem.appendChild(styleSheetDOMElem_);
		}
		
		return transformElem;
	}




 	/**
  	 * Performs the XSLT transform. 
	 * If no XML input document is set, the Input NodeSet is 
         * canonicalized and input to the transform as an XML document. 
         * A <i>SecurityException</i> is thrown if the environment was not
         * confirmed to block XSLT extension functions.
  	 *
  	 * @return 	The ByteArrayInputStream of the transform result.
 	 * @exception 	AlgorithmException 
          	        If the input data does not match the input requirements for the Transform Algorithm
			or the style-sheet is not valid according to the XSLT definition.
	 */ 	  
	public Object transform()
		throws AlgorithmException
	{
		
		// Only a probe that proved Java extension functions are blocked lets any XSLT run. In
		// every other state each call throws the unchecked SecurityException. Only the
		// unknown-state message names the system property that switches the check off.
		if(secureProcessingState != ESXLT_DISABLED){
			String message = "This environment is vulnerable to an XML injection " +
				"attack.  See Security Bulletin E07-013 for details.  ";
			String technicalmessage = "unknown";
			if (secureProcessingState == EXSLT_UNKNOWN) {
				message = "This environment may be vulnerable to an XML " + 
					"injection attack.  See Security Bulletin E07-013 for " +
                                        "details.  ";
			}
			if (transformer_ != null) {
				technicalmessage = transformer_.getClass().getName();
			}
			message += "Make sure the underlying XSLT processor is JAXP 1.3 compliant and " +
				"is able to use the Secure processing feature.  " + 
				"The Underlying XSLT processor used in this implementation is " + 
				technicalmessage;
			
			if (secureProcessingState == EXSLT_UNKNOWN) {
				message += ".  If you are certain that the issue described in E07-013 does not " +
					"apply to this environment, set the com.solrator.toolkit.xml.confirmSecureProcessingEnabled System " +
                                        "property to false to allow processing to continue.";
			}
			throw new SecurityException(message);
					
		}
		
		// An octet stream takes precedence; the node set is used only when no stream is set.
		if ((inputNodeSet_ == null) && (inputOctetStream_ == null)) {
			throw new AlgorithmException("Algorithm.43");    
		}

		if (styleSheetDOMElem_ == null) {
			throw new AlgorithmException("Algorithm.41");
		}

		// Rebuilt on every call, so stylesheet or resolver changes made after an earlier transform
		// take effect.
		createTransformer();
		
		// The canonical form replaces inputOctetStream_ and is the stream fed to the transformer
		// below.
		if(inputOctetStream_ == null){//convert nodeset to octet stream using canonicalization
			//get canonicalized octet stream from nodeset

			//c14n
			try{
				TransformImplCanonicalXML tr = new TransformImplCanonicalXML();
				tr.setInput(inputNodeSet_,null);
				inputOctetStream_ = (InputStream)tr.transform();
			}catch(Exception e){
				// Any canonicalisation failure, unchecked ones included, becomes Algorithm.44.
				throw new AlgorithmException("Algorithm.44",e);
			}
		}

		//now we have inputoctetstream
		try{
			StreamSource source = new StreamSource(inputOctetStream_);
			// The whole result is buffered in memory before being returned.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			StreamResult result = new StreamResult(baos);
			transformer_.transform(source,result);
			
			//return bytes out as byte array input stream
			return new ByteArrayInputStream(baos.toByteArray());

		}catch(TransformerException e){
			throw new AlgorithmException("Algorithm.45",e);
		}





	}

	/**
	 * Serialises the stylesheet element and compiles it from bytes, so it is read as a standalone
	 * document whatever DOM it came from. Relative references in the stylesheet resolve against
	 * the system id. That is the stylesheet base URI first, then the input URI, or none.
	 */
	private void createTransformer()
		throws AlgorithmException
	{
		try{
			/* create stream source from dom*/
			ByteArrayOutputStream ba = new ByteArrayOutputStream();
			DOMUtils.serializeElement(styleSheetDOMElem_, ba);
			
			String systemId = null;
			if(styleSheetURI_ != null){
				systemId = styleSheetURI_.toString();
			}else if(inputURI_ != null){
                                systemId = inputURI_.toString();
			}
			
			TransformerFactory tf = TransformerFactory.newInstance();
			
                        // Set on the factory so that imports and includes resolved while compiling
                        // go through it. It is set again on the transformer below for documents
                        // loaded while the transform runs.
                        if (uRIResolver_ != null) {
                            tf.setURIResolver(uRIResolver_);
                        }

                        // Must come before newTransformer() so the compiled stylesheet is subject
                        // to the setting. checkSecureProcessing() tests exactly this
                        // configuration.
                        Utils.setSecureProcessing(tf);	
                                    
			StreamSource ss = new StreamSource(new ByteArrayInputStream(ba.toByteArray()),systemId);
			transformer_ = tf.newTransformer(ss);	
			
			if(uRIResolver_ != null){
				transformer_.setURIResolver(uRIResolver_);
			}
		}catch(Exception e){
			// Any failure, stylesheet compile errors included, surfaces as Algorithm.42.
			throw new AlgorithmException("Algorithm.42",e);
		}
	}


};
