// Stand-in for the third-party XML-signature library: an Object element of a Signature (the
// signed content of an enveloping signature, a Manifest or SignatureProperties).
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Object {

  protected Element containerDOMElem_;

  /** Elements inside the Object that carry an Id, registered when the Object is added; or null. */
  protected Set containedElemsWithID_;

  protected String id_;

  protected boolean addedToSignature_;

  /** Reads an existing Object element. */
  protected Object(Element objectDOMElem, Document owningDoc) {
    containerDOMElem_ = objectDOMElem;
    String id = objectDOMElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
    id_ = id.length() == 0 ? null : id;
    addedToSignature_ = true;
  }

  private Object(Document owningDoc) {
    Utils.checkArgForNull(owningDoc, "owningDoc");
    containerDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",
        IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Object");
  }

  private Object(Document owningDoc, Node content) {
    this(owningDoc);
    containerDOMElem_.appendChild(content.getOwnerDocument() == owningDoc ? content
        : owningDoc.importNode(content, true));
  }

  /** An Object with the text as content. */
  protected Object(Document owningDoc, String content) {
    this(owningDoc, owningDoc.createTextNode(content));
  }

  /** An Object with the fragment (copied if foreign) as content. */
  protected Object(Document owningDoc, DocumentFragment content) {
    this(owningDoc, (Node) content);
  }

  /** An Object with the element (copied if foreign) as content. */
  protected Object(Document owningDoc, Element content) {
    this(owningDoc, (Node) content);
  }

  /** An Object holding SignatureProperties. */
  protected Object(Document owningDoc, SignatureProperties properties) {
    this(owningDoc, (Node) properties.signaturePropertiesDOMElem_);
    containedElemsWithID_ = withId(properties.signaturePropertiesDOMElem_, properties.signaturePropertyElemsWithID_);
    properties.addedToContainer_ = true;
  }

  /** An Object holding a Manifest. */
  protected Object(Document owningDoc, ManifestImpl manifest) {
    this(owningDoc, (Node) manifest.manifestDOMElem_);
    containedElemsWithID_ = withId(manifest.manifestDOMElem_, manifest.referenceElemsWithID_);
    manifest.addedToContainer_ = true;
  }

  private static Set withId(Element container, Set contained) {
    Set result = new HashSet(contained);
    if (container.hasAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id")) {
      result.add(container);
    }
    return result;
  }

  /** Sets the Id attribute; not once the Object is in a signature. */
  public void setId(String id) {
    if (!addedToSignature_) {
      id_ = id;
      DOMUtils.setAttribute(containerDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
    }
  }

  public String getId() {
    return id_;
  }

  public Element toElement() {
    return (Element) containerDOMElem_.cloneNode(true);
  }
}
