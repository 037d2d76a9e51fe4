// Stand-in for the third-party XML-signature library: a SignatureProperty element (an assertion
// about the signature named by its Target attribute).
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignatureProperty {

  protected Element containerDOMElem_;

  /** Value of the Target attribute; a property without one cannot be added. */
  protected String target_;

  protected boolean addedToContainer_;

  /** Reads an existing SignatureProperty element (copied into the document if it is foreign). */
  protected SignatureProperty(Element signaturePropertyElem, Document owningDoc) {
    Utils.checkArgForNull(signaturePropertyElem, "signaturePropertyElem");
    containerDOMElem_ = signaturePropertyElem.getOwnerDocument() == owningDoc ? signaturePropertyElem
        : (Element) owningDoc.importNode(signaturePropertyElem, true);
    String target = containerDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Target");
    target_ = target.length() == 0 ? null : target;
  }

  protected SignatureProperty(Document owningDoc, String id) {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    containerDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureProperty");
    DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
  }

  protected SignatureProperty(Document owningDoc, Element content) {
    this(owningDoc, (String) null);
    addContent(content);
  }

  protected SignatureProperty(Document owningDoc, DocumentFragment content) {
    this(owningDoc, (String) null);
    addContent(content);
  }

  private void addContent(Node content) {
    Utils.checkArgForNull(content, "content");
    Document doc = containerDOMElem_.getOwnerDocument();
    containerDOMElem_.appendChild(content.getOwnerDocument() == doc ? content : doc.importNode(content, true));
  }

  public String getId() {
    String id = containerDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
    return id.length() == 0 ? null : id;
  }

  /** Sets the Target attribute (the URI of the signature the property is about). */
  public void setTarget(String target) {
    Utils.checkArgForNull(target, "target");
    if (!addedToContainer_) {
      target_ = target;
      DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Target", target);
    }
  }

  public String getTarget() {
    return target_;
  }

  public Element toElement() {
    return (Element) containerDOMElem_.cloneNode(true);
  }
}
