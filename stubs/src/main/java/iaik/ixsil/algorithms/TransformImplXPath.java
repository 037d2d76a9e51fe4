// Stand-in for the third-party XML-signature library: the XPath filtering transform
// (http://www.w3.org/TR/1999/REC-xpath-19991116). Each node of the input node-set is kept when the
// expression of the XPath parameter, evaluated with that node as context, is true; here() is the
// text of the XPath parameter.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.NodeSet;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsImpl;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TransformImplXPath extends Transform {

  protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/1999/REC-xpath-19991116";

  /** The expression given with setXPath, written by toElement. */
  protected String xPath_;

  /** The XPath parameter element read by setParameters. */
  protected Element xPathDOMElem_;

  public TransformImplXPath() {
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (Exception e) {
      throw new IXSILRuntimeException("IXSILRuntime.01", e);
    }
  }

  public void setXPath(String xPath) {
    Utils.checkArgForNull(xPath, "xPath");
    xPath_ = xPath;
  }

  public void setParameters(Element transformElement) throws AlgorithmException {
    Utils.checkArgForNull(transformElement, "transformElement");
    xPathDOMElem_ = DOMUtils.getChildElementByTagNameNS(transformElement,
        "http://www.w3.org/2000/09/xmldsig#", "XPath", 1);
    if (xPathDOMElem_ == null) {
      throw new AlgorithmException("Algorithm.23");
    }
  }

  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    if (xPath_ == null) {
      throw new AlgorithmException("Algorithm.23");
    }
    String prefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
    Element transform = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "Transform");
    transform.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", uri_.toString());
    Element xpath = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", prefix + "XPath");
    xpath.appendChild(signatureDOMDoc.createTextNode(xPath_));
    transform.appendChild(xpath);
    xPathDOMElem_ = xpath;
    return transform;
  }

  public java.lang.Object transform() throws AlgorithmException {
    if (inputNodeSet_ == null && inputOctetStream_ == null) {
      throw new AlgorithmException("Algorithm.24");
    }
    if (xPathDOMElem_ == null) {
      throw new AlgorithmException("Algorithm.23");
    }
    try {
      XPathUtilsImpl xpath = new XPathUtilsImpl();
      if (inputNodeSet_ == null) {
        Document doc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_, inputURI_, 2, null, null);
        xpath.setupContext("(//. | //@* | //namespace::*)", doc, null, null);
        inputNodeSet_ = xpath.selectNodeSet(doc);
      }
      xpath.setupContext(xPathDOMElem_.getTextContent(), xPathDOMElem_, null, xPathDOMElem_);
      xpath.setHere(xPathDOMElem_.getFirstChild());
      List<Node> kept = new ArrayList<Node>();
      for (int i = 0; i < inputNodeSet_.getLength(); i++) {
        Node n = inputNodeSet_.item(i);
        if (xpath.evaluateBoolean(n)) {
          kept.add(n);
        }
      }
      return new NodeSet(kept);
    } catch (Exception e) {
      throw new AlgorithmException("Algorithm.25", e);
    }
  }
}
