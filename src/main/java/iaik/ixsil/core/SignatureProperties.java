package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
 * This class represents a SignatureProperties element within the signature document.
 * It can be built in two ways:<br/>
 * a.) From an existing SignatureProperties DOM element, whose SignatureProperty children are extracted.
 *     If the element belongs to another document, it is deep-copied into the owning document.<br/>
 * b.) As an empty SignatureProperties element, optionally with an Id attribute. In this case,
 *     <ul>
 *       <li>Create a signature property from an Id, a signature property element or a document fragment.</li>
 *       <li>Each signature property needs a target, otherwise it is not added.</li>
 *       <li>Add each signature property to the actual signature properties container.</li>
 *     </ul>
 * @see SignatureProperty
 */

public class SignatureProperties implements SignerSignatureProperties, VerifierSignatureProperties
{

  // fields

  /**
   * Local Id of the signature properties container.
   */
  protected String id_;

  /**
   * DOM Element of this signature properties which lives inside the signature document.
   */
  protected Element signaturePropertiesDOMElem_;

  /**
   * List with signature properties.
   */
  protected List signatureProperties_;

  /**
   * Elements of the added signature properties that have an Id.
   */
  protected Set signaturePropertyElemsWithID_;

  /**
   * Indicates at the signature properties container that it has been added to the signature.
   * In such case no modifications to the signature property childs are possible.
   */
  protected boolean addedToContainer_;


  // constructors

  /**
   * Initializes fields and builds signature property list from the signature properties DOM structure passed to this as parameter.
   * @param signaturePropertiesDOMElem Signature properties DOM element which can contain several signature properties as children.
   * @param owningDoc The document where the DOM entity of the container lives in.
   */
  protected SignatureProperties(Element signaturePropertiesDOMElem, Document owningDoc)
  {
    // verify some parameters
    Utils.checkArgForNull(owningDoc, "owningDoc");
    // An element from another document is deep-imported, so later edits go to the copy and the
    // caller's element stays as it was.
    Utils.checkArgForNull(signaturePropertiesDOMElem, "propertiesDOMElem");
    if(signaturePropertiesDOMElem.getOwnerDocument() != owningDoc)
    {
      signaturePropertiesDOMElem = (Element) owningDoc.importNode(signaturePropertiesDOMElem, true); // deep copy
    }
    signaturePropertiesDOMElem_ = signaturePropertiesDOMElem;
    signatureProperties_ = new ArrayList();
    signaturePropertyElemsWithID_ = new HashSet();
    addedToContainer_ = false;

    // getAttributeNS returns an empty string, not null, when the attribute is absent. So id_ is
    // never null from this constructor, while the other constructor leaves it null without an Id.
    id_ = signaturePropertiesDOMElem.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");

    // extract signature properties; the elements are collected first, because adding one appends
    // it to this container again, which moves it behind the others
    List signaturePropertyElems = new ArrayList();
    int actIndex = 1;
    Element signaturePropertyElem;
    do
    {
      // Each SignatureProperty child in the XML Signature namespace is wrapped and passed through
      // addSignatureProperty. One that fails its checks, such as having no target, is not
      // recorded.
      signaturePropertyElem = DOMUtils.getChildElementByTagNameNS(signaturePropertiesDOMElem, "http://www.w3.org/2000/09/xmldsig#", "SignatureProperty", actIndex++);
      if(signaturePropertyElem != null)
      {
        signaturePropertyElems.add(signaturePropertyElem);
      }
    }
    while(signaturePropertyElem != null);
    for(int i = 0; i < signaturePropertyElems.size(); i++)
    {
      // add
      addSignatureProperty(new SignatureProperty((Element) signaturePropertyElems.get(i), owningDoc));
    }

  }


  /**
   * Initializes fields and builds a new empty signature properties DOM element with the Id attribute set if the Id parameter is not <code>null</code>.
   * @param owningDoc The document where the DOM entity of the container lives in.
   * @param Id Id of the container.
   */
  protected SignatureProperties(Document owningDoc, String Id)
  {
    // verify some parameters
    Utils.checkArgForNull(owningDoc, "owningDoc");
    signatureProperties_ = new ArrayList();
    signaturePropertyElemsWithID_ = new HashSet();
    addedToContainer_ = false;
    // init own DOM and sibling fields
    signaturePropertiesDOMElem_ = owningDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureProperties");
    if(Id != null)
    {
      signaturePropertiesDOMElem_.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id", Id);
      id_ = Id;

    }
  }



  // public methods

  public SignatureProperty createSignatureProperty(String Id)
  {
    // Created in the container's document but not added; addSignatureProperty attaches it.
    return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), Id);
  }

  public SignatureProperty createSignatureProperty(Element signaturePropertyElem)
  {
    return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), signaturePropertyElem);
  }

  public SignatureProperty createSignatureProperty(DocumentFragment signaturePropertyDocFrag)
  {
    return new SignatureProperty(signaturePropertiesDOMElem_.getOwnerDocument(), signaturePropertyDocFrag);
  }

  /**
   * Returns null and changes nothing when this container is already added, the property is already
   * in a container, or it has no target. On success the property's element is appended here and
   * the property is marked as added, so adding it a second time returns null.
   */
  public SignatureProperty addSignatureProperty(SignatureProperty signatureProperty)
  {
    Utils.checkArgForNull(signatureProperty, "signatureProperty");
    if(addedToContainer_)
    {
      return null;   // do not modify once this container has been added
    }
    if(signatureProperty.addedToContainer_)
    {
      return null;   // do not add object where the container property has already been set!
    }
    // check the target: must be set
    if(signatureProperty.target_ == null)
    {
      return null;
    }

    // remember elements that carry an Id
    String Id = signatureProperty.getId();
    if(Id != null)
    {
      signaturePropertyElemsWithID_.add(signatureProperty.containerDOMElem_);
    }
    // append to DOM
    signaturePropertiesDOMElem_.appendChild(signatureProperty.containerDOMElem_);
    signatureProperties_.add(signatureProperty);
    signatureProperty.addedToContainer_ = true;
    return signatureProperty;
  }

  /**
   * Returns null when this container is already added or the property is not a member. On success
   * the element leaves the DOM and the property's flag is cleared, so it can be added again, here
   * or elsewhere.
   */
  public SignatureProperty removeSignatureProperty(SignatureProperty signatureProperty)
  {
    Utils.checkArgForNull(signatureProperty, "signatureProperty");
    if(addedToContainer_)
    {
      return null;    // do not modify once this container has been added
    }
    // check if it is a valid member
    if(!signatureProperties_.contains(signatureProperty))
    {
      return null;
    }
    // if any, remove from the Id list
    String Id = signatureProperty.getId();
    if(Id != null)
    {
      signaturePropertyElemsWithID_.remove(signatureProperty.containerDOMElem_);
    }
    // remove from DOM
    signaturePropertiesDOMElem_.removeChild(signatureProperty.containerDOMElem_);
    signatureProperties_.remove(signatureProperty);
    signatureProperty.addedToContainer_ = false;
    return signatureProperty;
  }

  public SignatureProperty[] getSignatureProperties()
  {
    // Returns null rather than an empty array when there are no properties. The array is in order
    // of addition.
    if(signatureProperties_.size() == 0)
    {
      return null;
    }
    else
    {
      SignatureProperty[] result = new SignatureProperty[signatureProperties_.size()];
      for(int i = 0; i < signatureProperties_.size(); i++)
      {
        result[i] = (SignatureProperty) signatureProperties_.get(i);
      }
      return result;
    }
  }

  public String getId()
  {
    return id_;
  }

  public void setId(String Id)
  {
    if(addedToContainer_)
    {
      return;  // if already attached to signature, do not modify!
    }
    id_ = Id;
    DOMUtils.setAttribute(signaturePropertiesDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", Id);
  }

  public Element toElement()
  {
    // A deep clone, so changes to the returned element do not reach this container.
    return (Element) signaturePropertiesDOMElem_.cloneNode(true);
  }


}
