package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the <code>Canonical XML transform</code>.
 *
 * <p>The serializer implementation is loaded from the class named by the
 * init property
 * <code>CanonicalXMLSerializer.CanonicalXMLImplementingClass</code>.</p>
 */
public class TransformImplCanonicalXML extends Transform {

  /**
   * Boolean flag indicating if comment nodes have to be considered during
   * canonization.
   */
  protected boolean omitComments_;

  // the URI of this Transform algorithm
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";

  /**
   * Initializes this <code>TransformImplCanonicalXML</code> to omit comment
   * nodes in the document to canonicalize.
   */
  public TransformImplCanonicalXML() {
    // DEFAULT: do not consider comment nodes during canonization.
    omitComments_ = true;
    // set algorithm object's URI
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriEx) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.Transform#transform()
   */
  public Object transform() throws AlgorithmException {

    if ( (inputNodeSet_ == null) && (inputOctetStream_ == null)) {
      throw new AlgorithmException("Algorithm.31");
    }

    // build node-set from octet stream
    if (inputNodeSet_ == null) {

      try {

        // input document
        Document inputDoc;
        // XPath utils
        XPathUtilsInterface xPathUtils;

        // format check mode 2
        inputDoc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_,
          inputURI_, 2, null, null);

        // initialize XPath utils to select all nodes, attributes and namespaces
        xPathUtils = XPathUtilsInterface.getInstance();
        xPathUtils.setupContext("(.//. | .//@* | .//namespace::*)", inputDoc,
          null, null);
        inputNodeSet_ = xPathUtils.selectNodeSet(inputDoc);

      } catch (Exception ex) {
        throw new AlgorithmException("Algorithm.33", ex);
      }
    }

    try {

      String libClassName =
        IXSILInit.getInitProperty(
        "CanonicalXMLSerializer.CanonicalXMLImplementingClass");

      if (libClassName == null) {
        throw new InitException("Init.08",
          new Object[] {"CanonicalXMLSerializer.CanonicalXMLImplementingClass"});
      }

      Class implementingClass = IXSILInit.forName(libClassName);
      Method createCanonSerMethod = implementingClass.getMethod
        ("getCanonicalXMLSerializer", new Class[]
        {Class.forName("org.w3c.dom.NodeList"), boolean.class});

      return ( (CanonicalXMLSerializerInterface) createCanonSerMethod.invoke(
        null, new Object[] {inputNodeSet_, new Boolean(omitComments_)})).
        serialize();

    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.32", ex);
    }
  }

  /**
   * @see Algorithm#toElement(Document)
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {

    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    Element retElem = signatureDOMDoc.createElementNS
      ("http://www.w3.org/2000/09/xmldsig#",
       IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
       "Transform");

    retElem.setAttributeNS
      (IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
       "Algorithm", uri_.toString());

    return retElem;
  }
}
