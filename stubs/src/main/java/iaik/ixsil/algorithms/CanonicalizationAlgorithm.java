// Stand-in for the third-party XML-signature library: base of the CanonicalizationMethod
// algorithms applied to SignedInfo.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class CanonicalizationAlgorithm extends Algorithm {

  protected NodeList input_;

  public void setInput(NodeList input) {
    Utils.checkArgForNull(input, "input");
    input_ = input;
  }

  /** The canonical form of the input node-set. */
  public abstract InputStream canonicalize() throws AlgorithmException;

  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    Element e = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "CanonicalizationMethod");
    e.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", uri_.toString());
    return e;
  }
}
