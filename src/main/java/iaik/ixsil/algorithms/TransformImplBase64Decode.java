package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Implements the <code>Base-64 Decoding transform</code>.
 */
public class TransformImplBase64Decode extends Transform {

  // the URI of this Transform algorithm
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#base64";

  /**
   * @see iaik.ixsil.algorithms.Transform#transform()
   */
  public Object transform() throws AlgorithmException {

    // resulting octet stream
    ByteArrayInputStream transOctets;
    // text content within node
    StringBuffer nodeContent;

    if ( (inputNodeSet_ == null) && (inputOctetStream_ == null)) {
      throw new AlgorithmException("Algorithm.29");
    }

    // get the InputStream as input from the given NodeSet
    if (inputOctetStream_ == null) {

      try {

        nodeContent = new StringBuffer();
        Node currentNode;

        // iterate over all nodes of the node-set
        for (int i = 0; i < inputNodeSet_.getLength(); i++) {

          // get current node
          currentNode = inputNodeSet_.item(i);

          // check node type
          if (currentNode.getNodeType() == Node.TEXT_NODE) {

            // determine text within this node
            nodeContent.append(inputNodeSet_.item(i).getNodeValue());
          }
        }

        // generate InputStream from content of current node
        inputOctetStream_ = new ByteArrayInputStream(
          nodeContent.toString().getBytes("UTF8"));

      } catch (Exception ex) {
        throw new AlgorithmException("Algorithm.34", ex);
      }
    }

    try {

      transOctets = new ByteArrayInputStream(Utils.base64Decode(
        Utils.readFromInputStream(inputOctetStream_)));

      return transOctets;

    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.30", ex);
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

  /**
   * Constructor that initializes the internal parts of an
   * <code>Transform</code> object.
   */
  public TransformImplBase64Decode() {

    // set algorithm object's URI
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriEx) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
    }
  }
}
