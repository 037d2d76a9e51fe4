package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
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
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @exclude
 * This class implements the XSLT transformation algorithm.
 * A possible workflow is the following:
 * <ul>
 *   <li>Use setParameters(Element) and supply a transform element containing the XSLT style-sheet element,
 *       or set the style-sheet directly with one of the setStyleSheet methods.</li>
 *   <li>Use setInput to set the input octet stream or node-set.</li>
 *   <li>Call transform() which returns an InputStream over the transformed result.</li>
 * </ul>
 * A node-set input is canonicalized before it is used as input to the style sheet.
 * @see TransformImplCanonicalXML
 */

public class TransformImplXSLT extends Transform
{

  /**
   * Outcomes of the extension-function probe. Only ESXLT_DISABLED lets transform() run; the other
   * two both make it throw.
   */
  protected static final int ESXLT_DISABLED = 0;
  protected static final int EXSLT_ENABLED = 1;
  protected static final int EXSLT_UNKNOWN = 2;

  static int securityStatus = ESXLT_DISABLED;
  static boolean secureProcessingEnabled = true;
  // on class load, check whether the XSLT processor lets a style sheet call Java extension functions
  static 
  {
    // Only the value "false", in any case, turns the probe off. Any other value, or none, keeps it
    // on. With the probe off, securityStatus stays ESXLT_DISABLED and transform() is never
    // blocked.
    String secureProcessingEnabledString = System.getProperties().getProperty("com.solrator.toolkit.xml.confirmSecureProcessingEnabled");
    if(secureProcessingEnabledString != null)
    {
      secureProcessingEnabled = !secureProcessingEnabledString.equalsIgnoreCase("false");
    }
    if(secureProcessingEnabled)
    {
      // The probe calls transform() on a new instance while securityStatus still holds its initial
      // ESXLT_DISABLED, so that call is not blocked. Its result then governs every later
      // transform(). Building an instance here works because the URI and name constants declared
      // below are compile-time constants.
      securityStatus = checkXsltProcessor();
    }
  }

  /**
   * URI of the transformation algorithm.
   */
  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xslt-19991116";
  /**
   * Namespace URI of the XSLT elements.
   */
  protected static final String NAMESPACE_URI_XSLT_ = "http://www.w3.org/1999/XSL/Transform";


  /**
   * Local name of the XSLT style sheet element.
   */
  protected static final String STYLESHEET_TAG_ = "stylesheet";


  /**
   * Temporarily holds the style sheet.
   */
  protected Element styleSheetDOMElem_;


  /**
   * URI resolver for external entities.
   */
  protected URIResolver uRIResolver_;


  /**
   * Transformer instance which has the <code>Transformer.transform()</code> method.
   */
  protected Transformer transformer_;


  /**
   * URI of the style sheet.
   */
  protected URI styleSheetURI_;


  /**
   * Initializes fields and tries to set the URI of the algorithm to the default URI.
   */
  public TransformImplXSLT()
  {
    // init always this class to its default identifier
    styleSheetDOMElem_ = null;
    uRIResolver_ = null;
    transformer_ = null;
    styleSheetURI_ = null;
    try
    {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    }
    catch (URIException se)
    {
      // should never happen
      throw new IXSILRuntimeException("IXSILRuntime.01", se);
    }
  }


  /**
   * Takes the XSLT <code>stylesheet</code> child element of the given transform element as style sheet of this transformation filter.
   * @param transformElement The transform element that contains the XSL style sheet element.
   * @exception AlgorithmException Can be thrown, if the supplied element has no XSLT style sheet child element.
   */
  @Override
  public void setParameters(Element transformElement)
    throws AlgorithmException
  {
    Utils.checkArgForNull(transformElement, "transformElement");
    Element transformStylesheetElem = DOMUtils.getChildElementByTagNameNS(transformElement, NAMESPACE_URI_XSLT_, STYLESHEET_TAG_, 1);
    // Only a stylesheet child in the XSLT namespace is accepted. A missing one gives Algorithm.38
    // and leaves any earlier style sheet in place. styleSheetURI_ is not touched here, so a base
    // URI set earlier stays in effect.
    if(transformStylesheetElem == null)
    {
      throw new AlgorithmException("Algorithm.38");
    }
    else
    {
      styleSheetDOMElem_ = transformStylesheetElem;
    }
  }


  /**
   * Sets the style sheet directly as DOM element and URI. This URI will be interpreted as the base URI for resolving
   * relative URIs contained within the style sheet.
   * @param styleSheetDOMElem DOM element of the style sheet.
   * @param styleSheetURI The URI that represents the style sheet for resolving relative URIs contained within the style sheet.
   * This value can be <code>null</code>.
   * @exception AlgorithmException must be thrown, if the DOM element that is supplied as method parameter does not have the correct name in the correct name space for an XSLT style sheet element.
   */
  public void setStyleSheet(Element styleSheetDOMElem, URI styleSheetURI) throws AlgorithmException
  {
    Utils.checkArgForNull(styleSheetDOMElem, "styleSheetDOMElem");
    Utils.checkArgForCondition("styleSheetDOMElem", !STYLESHEET_TAG_.equals(styleSheetDOMElem.getLocalName()));
    Utils.checkArgForCondition("styleSheetDOMElem", !NAMESPACE_URI_XSLT_.equals(styleSheetDOMElem.getNamespaceURI()));

    // The URI may be null; createTransformer then falls back to the input URI as base.
    styleSheetDOMElem_ = styleSheetDOMElem;
    styleSheetURI_ = styleSheetURI;
  }

  /**
   * Parses the stream into its own document, whose root must be a stylesheet element in the XSLT
   * namespace. A root with another name or namespace gives Algorithm.39 naming it, and a parse
   * failure gives Algorithm.40. documentBase becomes the style sheet URI.
   */
  public void setStyleSheet(InputStream styleSheetXMLStream, URI documentBase)
    throws AlgorithmException
  {
    Utils.checkArgForNull(styleSheetXMLStream, "styleSheetXMLStream");
    Document styleSheetDoc;
    try
    {
      // the URI of the style sheet is the URI from which the style sheet is loaded.
      // This URI has to be used for relative document() references
      styleSheetDoc = DOMUtils.createDocumentFromXMLInstance(styleSheetXMLStream, documentBase, 1, null, null);
      Element documentElem = styleSheetDoc.getDocumentElement();
      if(documentElem == null)
      {
        throw new AlgorithmException("Algorithm.38");
      }
      else if(STYLESHEET_TAG_.equals(documentElem.getLocalName()) && NAMESPACE_URI_XSLT_.equals(documentElem.getNamespaceURI()))
      {
        styleSheetDOMElem_ = documentElem;
        styleSheetURI_ = documentBase;
      }
      else
      {
        Object[] embedArgs = {documentElem.getLocalName() + " in NS " + documentElem.getNamespaceURI()};
        throw new AlgorithmException("Algorithm.39", embedArgs);
      }
    }
    catch(DOMUtilsException de)
    {
      throw new AlgorithmException("Algorithm.40", de);
    }
  }


  public Element getStyleSheetElement()
  {
    return styleSheetDOMElem_;
  }

  public URI getStyleSheetURI()
  {
    return styleSheetURI_;
  }

  public void setURIResolver(URIResolver uRIResolver)
  {
    uRIResolver_ = uRIResolver;
  }

  public URIResolver getURIResolver()
  {
    return uRIResolver_;
  }

  /**
   * Builds and returns an XSLT transformation element, which contains the URI of this transformation and the style sheet DOM element as style sheet.
   * @param signatureDOMDoc The actual signature document.
   * @exception AlgorithmException Can be raised, if the actual URI of this transformation has not been set before creating the element or no style sheet has been set.
   */
  @Override
  public Element toElement(Document signatureDOMDoc)
    throws AlgorithmException
  {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if(uri_ == null)
    {
      throw new AlgorithmException("Algorithm.20");
    }
    else if(styleSheetDOMElem_ == null)
    {
      throw new AlgorithmException("Algorithm.41");
    }

    Element transformElem = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Transform");
    transformElem.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", uri_.toString());
    // If the style sheet already lives in the signature document it is moved, not copied:
    // appendChild detaches it from its current parent, and styleSheetDOMElem_ then refers to the
    // element inside the new Transform element. From another document, a deep imported copy is
    // appended instead.
    if(signatureDOMDoc != styleSheetDOMElem_.getOwnerDocument())
    {
      transformElem.appendChild(signatureDOMDoc.importNode(styleSheetDOMElem_, true));
    }
    else
    {
      transformElem.appendChild(styleSheetDOMElem_);
    }
    return transformElem;

  }


  /**
   * Performs the XSLT transformation over the input which is supplied as input octet stream by setInput().
   * If no input octet stream has been supplied, the input node-set is canonicalized by the means of a contained
   * Canonical XML transformation and the resulting octets are then used as input to the style sheet.
   * @exception AlgorithmException must be thrown, if no style sheet has been set or no input has been supplied or an error occurs during the transformation.
   * @return An input stream from where the result of the transformation can be read.
   */
  @Override
  public Object transform()
    throws AlgorithmException
  {
    // Checked before input and style sheet, so a blocked environment always gets the
    // SecurityException. The transformer class is named only if an earlier call built one;
    // otherwise the message says "unknown".
    if(securityStatus != ESXLT_DISABLED)
    {
      String str1 = "This environment is vulnerable to an XML injection attack.  See Security Bulletin E07-013 for details.  ";
      String str2 = "unknown";
      if(securityStatus == EXSLT_UNKNOWN)
      {
        str1 = "This environment may be vulnerable to an XML injection attack.  See Security Bulletin E07-013 for details.  ";
      }
      if( transformer_ != null )
      {
        str2 = transformer_.getClass().getName();
      }
      String str3 = "Make sure the underlying XSLT processor is JAXP 1.3 compliant and is able to use the Secure processing feature.  The Underlying XSLT processor used in this implementation is " + str2;
      if(securityStatus == EXSLT_UNKNOWN)
      {
        str3 += ".  If you are certain that the issue described in E07-013 does not apply to this environment, set the com.solrator.toolkit.xml.confirmSecureProcessingEnabled System property to false to allow processing to continue.";
      }
      throw new SecurityException(str1 + str3);
    }

    if(inputNodeSet_ == null && inputOctetStream_ == null)
    {
      throw new AlgorithmException("Algorithm.27", new Object[]{"XSLT"});
    }
    else if(styleSheetDOMElem_ == null)
    {
      throw new AlgorithmException("Algorithm.41");
    }

    // A new transformer is built on every call, so changes to the style sheet or resolver since
    // the previous call take effect.
    createTransformer();

    // An octet stream takes precedence; the node-set is only used when no stream is set.
    if(inputOctetStream_ == null)
    {
      try
      {
        // canonicalize them prior to input
        TransformImplCanonicalXML transformImplC14n = new TransformImplCanonicalXML();
        transformImplC14n.setInput(inputNodeSet_, null);
        // The canonical octets replace inputOctetStream_, so a later call reads this stream
        // instead of canonicalizing the node-set again.
        inputOctetStream_ = (InputStream) transformImplC14n.transform();
      }
      catch(Exception se)
      {
        // should not happen, never
        throw new AlgorithmException("Algorithm.44", se);
      }
    }

    try
    {
      StreamSource inputSource = new StreamSource(inputOctetStream_);
      // The whole result is buffered in memory. The returned object is always a
      // ByteArrayInputStream, which checkXsltProcessor relies on.
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      StreamResult outputResult = new StreamResult(outputStream);
      transformer_.transform(inputSource, outputResult);
      // create and return the input stream on which the signature generator can read
      InputStream stream = new ByteArrayInputStream(outputStream.toByteArray());
      return stream;
    }
    catch(TransformerException te)
    {
      throw new AlgorithmException("Algorithm.45", te);
    }

  }


  /**
   * Creates the XSL Transformer to perform the transformation of the input node-set.
   */
  private void createTransformer()
    throws AlgorithmException
  {
    try
    {
      // get the base URI for the style sheet, which is the URI of the actual style sheet or, if not set, of the actual input node-set
      String systemID = (styleSheetURI_ != null) ? styleSheetURI_.toString() : ((inputURI_ != null) ? inputURI_.toString() : null);
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      // if given one, use the URI resolver
      if(uRIResolver_ != null)
      {
        // The factory's resolver serves xsl:import and xsl:include while the style sheet is
        // compiled.
        transformerFactory.setURIResolver(uRIResolver_);
      }
      // Applied before newTransformer, so these settings are in force when the style sheet is
      // compiled.
      Utils.setSecureProcessing(transformerFactory);
      // create a document where we import the style sheet element, then create the transformer
      Document resultDoc = DOMUtils.createDocumentFromScratch();
      resultDoc.appendChild((Element) resultDoc.importNode(styleSheetDOMElem_, true));
      transformer_ = transformerFactory.newTransformer(new DOMSource(resultDoc, systemID));
      // for nested document() references using relative URIs, set the URI resolver for external entities.
      if(uRIResolver_ != null)
      {
        transformer_.setURIResolver(uRIResolver_);
      }
    }
    catch(Exception e0)
    {
      throw new AlgorithmException("Algorithm.42", e0);
    }
  }

  /**
   * Runs a test style sheet that calls a Java extension function and reports whether the call was executed.
   */
  private static int checkXsltProcessor()
  {
    TransformImplXSLT lxTransform = new TransformImplXSLT();
    // Probe style sheet: for a number element it calls java.lang.Integer.valueOf through the Java
    // extension namespace and writes the value back inside a result element. The value appears
    // only if the processor executes the extension function.
    String lxStyle = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + 
       "<dsig:Transform Algorithm=\"http://www.w3.org/TR/1999/REC-xslt-19991116\" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">" +
       "<xsl:stylesheet version=\"1.0\" " +
       "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" " +
       "xmlns:java=\"http://xml.apache.org/xalan/java\" " +
       "exclude-result-prefixes=\"java\">" +
       "<xsl:template match=\"number\">" +
       "<xsl:variable name=\"integer\" select=\"java:java.lang.Integer.valueOf(string(@input))\"/>" +
       "<xsl:variable name=\"intValue\" select=\"java:toString($integer)\"/>" +
       "<result><xsl:value-of select=\"$intValue\"/></result>" +
       "</xsl:template>" +
       "</xsl:stylesheet>" +
       "</dsig:Transform>";
    // The input attribute 20 is what the probe echoes when extension calls run.
    String lxContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><number input=\"20\"/>";
    int status = EXSLT_UNKNOWN;

    byte[] styleOctets = Util.toASCIIBytes(lxStyle);
    byte[] contentOctet = Util.toASCIIBytes(lxContent);
    ByteArrayInputStream byteStream = new ByteArrayInputStream(styleOctets);
    // the root element of the dummy style sheet is a transform element, not stylesheet:
    // so it is passed to the setParameters method
    Document styleSheetDocument = null;
    try
    {
      styleSheetDocument = DOMUtils.createDocumentFromXMLInstance(byteStream, null, 1, null, null);
    }
    catch( DOMUtilsException de )
    {
      //should not happen
      return EXSLT_UNKNOWN;
    }
    // Any AlgorithmException or IOException, or a result of another type, gives EXSLT_UNKNOWN.
    // That value blocks transform() just as EXSLT_ENABLED does.
    try
    {
      Element styleSheetElement = (Element)styleSheetDocument.getDocumentElement();
      lxTransform.setParameters(styleSheetElement);
      lxTransform.setInput(new ByteArrayInputStream(contentOctet), null);
      Object content = lxTransform.transform();
      if ( (content instanceof ByteArrayInputStream) == false )
      {
         return EXSLT_UNKNOWN;
      }
      ByteArrayInputStream arrayStream = (ByteArrayInputStream)content;
      byte[] buffer = new byte[arrayStream.available()];
      int length = arrayStream.read(buffer);
      while(length >= 0)
      {
        length = arrayStream.read(buffer);
      }
      // Finding the echoed value means the extension call ran (EXSLT_ENABLED); otherwise the
      // processor did not run it (ESXLT_DISABLED).
      if(Util.toASCIIString(buffer).indexOf("<result>20</result>") < 0 )
      {
        status = ESXLT_DISABLED;
      }
      else
      {
        status = EXSLT_ENABLED;
      }
    }
    catch( AlgorithmException ae )
    {
      status = EXSLT_UNKNOWN;
    }
    catch( IOException fe )
    {
      status = EXSLT_UNKNOWN;
    }
    return status;
  }
}
