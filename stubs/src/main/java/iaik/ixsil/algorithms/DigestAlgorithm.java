// Stand-in for the third-party XML-signature library: base of the DigestMethod algorithms.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class DigestAlgorithm extends Algorithm {

  protected InputStream input_;

  public void setInput(InputStream input) {
    Utils.checkArgForNull(input, "input");
    input_ = input;
  }

  /** The digest of the input. */
  public abstract byte[] digest() throws AlgorithmException;

  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }
    Element e = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "DigestMethod");
    e.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", uri_.toString());
    return e;
  }
}
