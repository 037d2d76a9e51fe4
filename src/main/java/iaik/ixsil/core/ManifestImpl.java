package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Implementation of the Manifest Verifier & Signer Interface.
 * <p>
 * 
 * @see iaik.ixsil.core.VerifierManifest
 * @see iaik.ixsil.core.SignerManifest
 */
class ManifestImpl implements VerifierManifest, SignerManifest {

  /**
   * Manifest DOM Element.
   */
  protected Element manifestDOMElem_;

  /**
   * ID attribute of this Manifest, if any, otherwise null.
   */
  protected Attr idAttr_;

  /**
   * Elements of References inside this Manifest having the "Id"-Attribute.
   */
  protected Set referenceElemsWithID_;

  /**
   * Indicates, whether this object has been added to a Signature.
   */
  protected boolean addedToContainer_;

  /**
   * References inside this Manifest.
   */
  protected List references_;

  /**
   * Additional parameters for URI resolving.
   */
  protected UriResolverParameters uriResolverParameters_;

  /**
   * Constructor.
   * 
   * @param manifestDOMElement
   *          element node where parsing starts
   * @param isSignerManifest
   *          should a SignerManifest be constructed ? otherwise a
   *          VerifierManifest will be constructed
   * @throws ManifestException
   */
  protected ManifestImpl(Element manifestDOMElement,
      UriResolverParameters uriResolverParameters, boolean isSignerManifest)
      throws ManifestException {

    // Stored before either branch: the verifier branch passes it to every parsed ReferenceImpl,
    // and createReference needs it later for both kinds.
    uriResolverParameters_ = uriResolverParameters;

    // A signer Manifest starts empty, with no Id and no References, and nothing is parsed from the
    // element.
    if (isSignerManifest) {
      manifestDOMElem_ = manifestDOMElement;
      idAttr_ = null;
      references_ = new ArrayList();
      referenceElemsWithID_ = new HashSet();
      addedToContainer_ = false;

    } else {

      // verifier manifest

      manifestDOMElem_ = manifestDOMElement;
      // Null when the element has no Id attribute in the XML-Signature attribute namespace; getId
      // then returns null.
      idAttr_ = manifestDOMElem_.getAttributeNodeNS(
          IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
      references_ = new ArrayList();
      // One-based position of the Reference child to fetch next, so the first lookup asks for
      // child 1.
      int refNumber = 1; // for errors
      Element childRef = null;

      try {
        // Stops at the first position with no Reference child, so Reference elements are read in
        // document order until one is missing.
        do {

          // process all references

          childRef = DOMUtils.getChildElementByTagNameNS(manifestDOMElem_,
              "http://www.w3.org/2000/09/xmldsig#", "Reference",
              refNumber);

          if (childRef != null) {
            ReferenceImpl reference = new ReferenceImpl(childRef,
                uriResolverParameters_, false);

            // Every Reference of a verifier Manifest must carry a URI.
            if (reference.getURI() == null) {
              java.lang.Object[] errorArgs = { new Integer(refNumber) };
              throw new ManifestException("Manifest.01", errorArgs, null);
            }

            references_.add(reference);

          } else if (refNumber == 1) {
            // A Manifest with no Reference child at all is rejected.
            throw new ManifestException("Manifest.02");
          }

          refNumber++;
        } while (childRef != null);
      } catch (Exception e) {
        // Every failure in the loop, including the ManifestExceptions thrown above, reaches the
        // caller as Manifest.03 with the original as cause.
        throw new ManifestException("Manifest.03", e);
      }
    }
  }

  /**
   * Sets ID value of this object.
   * 
   * @param id
   *          or null if no id is to be set.
   */
  public void setId(String id) {

    // Once the Manifest is in a container its Id is frozen and the call does nothing.
    if (addedToContainer_) {
      return;
    }

    DOMUtils.setAttribute(manifestDOMElem_, 
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
    
    // Re-read from the element so getId reflects the new value; a null id leaves idAttr_ null.
    idAttr_ = (id == null ? null : manifestDOMElem_.getAttributeNodeNS(
        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id"));
  }

  /**
   * Returns variable idAttr_.
   * 
   * @return null, if not id_ attr is set, otherwise id_ attr value.
   */
  public String getId() {
    return (idAttr_ == null ? null : idAttr_.getValue());
  }

  /**
   * Returns the References associated with this Manifest object.
   * 
   * @return null if there are no references in this Manifest,
   *  otherwise all contained References.
   */
  public VerifierReference[] getVerifierReferences() {

    // Returns null rather than an empty array, so callers must check for null.
    if (references_.size() == 0) {
      return null;
    }

    VerifierReference[] result = new VerifierReference[references_.size()];
    for (int i = 0; i < references_.size(); i++) {
      result[i] = (VerifierReference) references_.get(i);
    }

    return result;
  }

  /**
   * Returns the References contained in this Manifest. 
   * This method is only useful to be called on signer-created
   * Manifests (see interface SignerManifest).
   * 
   * @return all contained References.
   */
  public SignerReference[] getSignerReferences() {
    java.lang.Object[] refObjs = references_.toArray();

    if (refObjs == null) {
      return null;
    }

    ReferenceImpl[] result = new ReferenceImpl[refObjs.length];

    for (int i = 0; i < result.length; i++) {
      result[i] = (ReferenceImpl) refObjs[i];
    }

    return result;
  }

  /**
   * Creates a new non-verifier Reference, which can be added to this Manifest.
   * Do not add the resulting Reference using appendChild()...
   * 
   * @return created SignerReference
   */
  public SignerReference createReference() {
    try {
      Element newReferenceElement = 
        manifestDOMElem_.getOwnerDocument().createElementNS(
          "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty("namespacePrefix.XMLSignature") 
          + "Reference");
      
      // The new Reference is not yet attached to the element or listed; addReference does both.
      return new ReferenceImpl(newReferenceElement, uriResolverParameters_, 
          true);

    } catch (ReferenceException r) {
      throw new IXSILRuntimeException("IXSILRuntime.01", r);
    }
  }

  /**
   * Adds a new Reference to this Manifest.
   * 
   * @param signerReference
   *          Reference to be added to the end of the References of this
   *          Manifest
   * @return Signer Reference object, which is contained in the Manifest,
   *  or null if this Manifest or the Reference has already been added to a
   *  container.
   * @throws ManifestException
   */
  public SignerReference addReference(SignerReference signerReference)
      throws ManifestException {

    Utils.checkArgForNull(signerReference, "signerReference");
    
    ReferenceImpl signerReferenceImpl = (ReferenceImpl) signerReference;

    // Nothing changes once this Manifest, or the Reference below, is already in a container; null
    // signals that.
    if (addedToContainer_) {
      return null;
    }

    if (signerReferenceImpl.addedToContainer_) {
      return null;
    }

    // A URI is required before the element is appended to ds:Manifest.
    if (signerReferenceImpl.getURI() == null) {
      throw new ManifestException("Manifest.04");
    }

    // Only References that have an Id are tracked in referenceElemsWithID_.
    if (signerReferenceImpl.getId() != null) {
      referenceElemsWithID_.add(signerReferenceImpl.referenceDOMElem_);
    }
    
    // set Flag
    signerReferenceImpl.addedToContainer_ = true;

    // Append the reference to end of ds:Manifest.
    manifestDOMElem_.appendChild(signerReferenceImpl.referenceDOMElem_);
    
    // append this SignerReference to list of references
    references_.add(signerReferenceImpl);
    
    return signerReferenceImpl;
  }

  /**
   * Computes all digest values for the contained Reference(s).
   * 
   * @throws ManifestException
   */
  public void computeDigestValues() throws ManifestException {
    
    int i = 0;
    
    try {

      // The cast holds because getSignerReferences builds a ReferenceImpl array.
      ReferenceImpl[] references 
          = (ReferenceImpl[]) getSignerReferences();

      // The error reports i + 1, the one-based position: a failure on the third Reference reports
      // 3.
      for (i = 0; i < references.length; i++) {
        references[i].computeDigest();
      }

    } catch (Exception e) {
      throw new ManifestException("Manifest.05", 
          new java.lang.Object[]{ new Integer(i + 1) } , e);
    }
  }

  /**
   * Removes an existing Reference from this Manifest.
   * 
   * @param signerReference
   *          Reference to be removed from this Manifest
   * @return SignerReference object, which has been removed from the Manifest or
   *  null if not present in this Manifest.
   */
  public SignerReference removeReference(SignerReference signerReference) {
    
    Utils.checkArgForNull(signerReference, "signerReference");
    
    ReferenceImpl signerReferenceImpl 
        = (ReferenceImpl) signerReference;

    // References cannot be removed once the Manifest is in a container.
    if (addedToContainer_) {
      return null;
    }

    // Only References listed in this Manifest can be removed; any other yields null.
    if (!references_.contains(signerReferenceImpl)) {
      return null;
    }

    if (signerReferenceImpl.getId() != null) {
      referenceElemsWithID_.remove(signerReferenceImpl.referenceDOMElem_);
    }

    // set flag
    signerReferenceImpl.addedToContainer_ = false;

    // Remove the Reference reference from ds:Manifest.
    manifestDOMElem_.removeChild(signerReferenceImpl.referenceDOMElem_);

    // remove this SignerReference from list
    references_.remove(signerReferenceImpl);
    
    return signerReference;
  }

  /**
   * Returns the encapsulated DOM tree of this Manifest. 
   * 
   * @return copy of DOM tree of this Manifest with all processing taken place.
   */
  public Element toElement() {
    // Deep copy, so changes to the returned element do not reach this Manifest.
    return (Element) manifestDOMElem_.cloneNode(true);
  }
}
