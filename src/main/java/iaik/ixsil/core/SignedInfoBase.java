package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.exceptions.SignedInfoException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Implements the logic for a SignedInfo Element for both Signers and
 * Verifiers.
 *
 */
class SignedInfoBase implements VerifierSignedInfo, SignerSignedInfo {

   /**
    * True if a reference without URI attribute exists
    */
   protected boolean referenceWithoutURIExists_;


   /**
    * ArrayList of all Reference objects belonging to this SignedInfo.
    */
   protected List references_;


   /**
    * The CanonicalizationAlgorithm to use.
    */
   protected CanonicalizationAlgorithm canonicalizationAlgorithm_;


   /**
    * The SignatureAlgorithm to use.
    */
   protected SignatureAlgorithm signatureAlgorithm_;



   /**
    * Parameters containing the reference resolvers and the
    * signature BaseURI, passed on to the References.
    */
   protected UriResolverParameters uriResolverParameters_;


   /**
    * The Id attribute.
    */
   protected Attr idAttr_;


   /**
    * The contained SignedInfo element.
    */
   protected Element signedInfoDOMElem_;


   /**
    * Initializes a SignedInfoBase object from an existing &lt;SignedInfo>
    * element by only loading the necessary data for verification.
    *
    * @param signedInfoDOMElem  the contained &lt;SignedInfo> element
    *
    * @throws iaik.ixsil.exceptions.SignedInfoException
    *         if an error occurs while trying to initialize this
    * <code>SignedInfo</code>-Element from the given DOM element
    */
   protected void verifyingInit(Element signedInfoDOMElem) throws SignedInfoException {

      // Any failure in this block surfaces as SignedInfo.01, including a NullPointerException when
      // a required child element is missing. The SignedInfo.02 check for a second URI-less
      // Reference is the one exception to this.
      try {
         signedInfoDOMElem_ = signedInfoDOMElem;

         idAttr_ = signedInfoDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                                         "Id");

         AlgorithmFactory algFactory = AlgorithmFactory.createFactory();

         Element childElement;
         // The index is 1-based, so 1 selects the first CanonicalizationMethod child. Only the
         // first one is read, and any later ones are ignored.
         childElement = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                            "http://www.w3.org/2000/09/xmldsig#",
                                                            "CanonicalizationMethod",
                                                            1);
         String algString = childElement
            .getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
         URI algorithmURI = new URI(algString);
         canonicalizationAlgorithm_ = algFactory.createCanonicalizationAlgorithm(algorithmURI);
         // The algorithm reads its parameters from the same CanonicalizationMethod element that
         // named it.
         canonicalizationAlgorithm_.setParameters(childElement);


         childElement = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                            "http://www.w3.org/2000/09/xmldsig#",
                                                            "SignatureMethod",
                                                            1);
         algString = childElement
            .getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
         algorithmURI = new URI(algString);
         signatureAlgorithm_ = algFactory.createSignatureAlgorithm(algorithmURI);
         // The algorithm reads its parameters from the same SignatureMethod element that named it.
         signatureAlgorithm_.setParameters(childElement);

         // The Reference index starts at 1 to match the 1-based lookup. The post-increment in the
         // call steps through the children in document order.
         int i = 1;
         references_ = new ArrayList();
         referenceWithoutURIExists_ = false;
         // The loop stops at the first index that finds no Reference. A SignedInfo without any
         // Reference therefore leaves references_ empty rather than failing.
         do {

            childElement = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                               "http://www.w3.org/2000/09/xmldsig#",
                                                               "Reference",
                                                               i++);

            if (childElement != null) {
               // This relies on uriResolverParameters_ having been set before this method runs;
               // the constructor assigns it first.
               ReferenceImpl reference = new ReferenceImpl(childElement, uriResolverParameters_, false);

               // At most one Reference may omit its URI, because setRawData can feed only one. A
               // second URI-less Reference aborts loading with SignedInfo.02.
               if (reference.getURI() == null) {
                  if (referenceWithoutURIExists_) {
                     throw new SignedInfoException("SignedInfo.02");
                  }
                  referenceWithoutURIExists_ = true;
               }
               references_.add(reference);
            }

         } while (childElement != null);

      } catch (Exception ex) {
         // This rethrows SignedInfo.02 unchanged so that it is not rewrapped as the generic
         // SignedInfo.01.
         if (ex instanceof SignedInfoException) {
            throw (SignedInfoException) ex;
         } else {
            throw new SignedInfoException("SignedInfo.01", ex);
         }
      }
   }



   /**
    * Initializes this SignedInfo for signing with the given DOM element.
    *
    * @param signedInfoDOMElem the contained &lt;SignedInfo> element
    */
   protected void signingInit(Element signedInfoDOMElem) {

      signedInfoDOMElem_ = signedInfoDOMElem;
      // No DOM work happens here. The algorithms stay null until set, and the setters use that
      // null to choose between inserting and replacing.
      idAttr_ = null;

      signatureAlgorithm_ = null;
      canonicalizationAlgorithm_ = null;
      references_ = new ArrayList();
      referenceWithoutURIExists_ = false;
   }



   /**
    * Gets all SignerReferences contained in this SignedInfo object.
    *
    * @return an array of all SignerReferences contained in this SignedInfo
    * object, which is empty if this SignedInfo doesn't contain
    * any Reference.
    */
   public SignerReference[] getSignerReferences(){

      java.lang.Object[] referenceArray = references_.toArray();
      if (referenceArray == null) {
         return null;
      }

      ReferenceImpl[] signerReferenceArray = new ReferenceImpl[referenceArray.length];

      for (int i = 0; i < signerReferenceArray.length; i++) {
         signerReferenceArray[i] = (ReferenceImpl) referenceArray[i];
      }

      return signerReferenceArray;
   }


   /**
    * Sets raw data to sign for the Reference without URI attribute.
    *
    * @param rawDataStream the raw data stream
    */
   public void setRawData(InputStream rawDataStream) {
      java.lang.Object reference;

      for (int i = 0; i < references_.size(); i++) {

         reference = references_.get(i);

         if (((ReferenceImpl) reference).getURI() == null) {
            ((ReferenceImpl) reference).setExplicitData(rawDataStream, false);
            break;
         }
      }
   }


   /**
    * Getter for the used CanonicalizationAlgorithm.
    *
    * @return The CanonicalizationAlgorithm to use with this SignedInfo.
    */
   public CanonicalizationAlgorithm getCanonicalizationAlgorithm() {
      return canonicalizationAlgorithm_;
   }



   /**
    * Sets the CanonicalizationAlgorithm to use, replacing a previously
    * set one.
    *
    * @param canonicalizationAlgorithm the new CanonicalizationAlgorithm.
    *
    * @throws iaik.ixsil.exceptions.SignedInfoException
    *         if the CanonicalizationMethod element cannot be created
    */
   public void setCanonicalizationAlgorithm(CanonicalizationAlgorithm canonicalizationAlgorithm)
   throws SignedInfoException {

      Utils.checkArgForNull(canonicalizationAlgorithm, "canonicalizationAlgorithm");

      try {
         // A null field means no CanonicalizationMethod element has been written yet, so one is
         // inserted. Otherwise the existing element is replaced.
         if (canonicalizationAlgorithm_ == null) {
            Element firstOptionalElement;

            // The new element goes before SignatureMethod, or before the first Reference if there
            // is no SignatureMethod, or at the end. This keeps CanonicalizationMethod first
            // whichever setter is called first.
            firstOptionalElement = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                                       "http://www.w3.org/2000/09/xmldsig#",
                                                                       "SignatureMethod", 1);
            if (firstOptionalElement == null) {
               firstOptionalElement = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                                          "http://www.w3.org/2000/09/xmldsig#",
                                                                          "Reference", 1);
               if (firstOptionalElement == null) {
                  signedInfoDOMElem_
                     .appendChild(canonicalizationAlgorithm
                        .toElement(signedInfoDOMElem_.getOwnerDocument()));
               } else {
                  signedInfoDOMElem_
                     .insertBefore(canonicalizationAlgorithm
                        .toElement(signedInfoDOMElem_.getOwnerDocument()),
                                     firstOptionalElement);
               }
            } else {
               signedInfoDOMElem_
                  .insertBefore(canonicalizationAlgorithm
                     .toElement(signedInfoDOMElem_.getOwnerDocument()),
                                  firstOptionalElement);
            }
         } else {
            // This assumes the element exists because an earlier call inserted it.
            Element canonicalizationMethodElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                                                     "http://www.w3.org/2000/09/xmldsig#",
                                                                                     "CanonicalizationMethod",
                                                                                     1);
            signedInfoDOMElem_.replaceChild(canonicalizationAlgorithm
               .toElement(signedInfoDOMElem_.getOwnerDocument()),
                                               canonicalizationMethodElem);
         }

         // The field is assigned only after the DOM change succeeds, so an AlgorithmException
         // leaves the previous algorithm in place.
         canonicalizationAlgorithm_ = canonicalizationAlgorithm;
      } catch (AlgorithmException ex) {
         throw new SignedInfoException("SignedInfo.04", ex);
      }
   }


   /**
    * Returns the used SignatureAlgorithm
    *
    * @return The used SignatureAlgorithm
    */
   public SignatureAlgorithm getSignatureAlgorithm() {
      return signatureAlgorithm_;
   }




   /**
    * Sets the SignatureAlgorithm to use, replacing a previously set one.
    *
    * @param signatureAlgorithm the new SignatureAlgorithm.
    *
    * @throws iaik.ixsil.exceptions.SignedInfoException
    *         if the SignatureMethod element cannot be created
    */
   public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm)
   throws SignedInfoException {

      Utils.checkArgForNull(signatureAlgorithm, "signatureAlgorithm");

      try {
         if (signatureAlgorithm_ == null) {
            Element firstOptionalElement;

            // SignatureMethod must precede every Reference, so it is inserted before the first
            // one. It is appended only when no Reference exists yet.
            firstOptionalElement = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                                       "http://www.w3.org/2000/09/xmldsig#",
                                                                       "Reference", 1);
            if (firstOptionalElement == null) {
               signedInfoDOMElem_
                  .appendChild(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()));

            } else {
               signedInfoDOMElem_
                  .insertBefore(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()),
                                   firstOptionalElement);
            }
         } else {
            // This assumes the element exists because an earlier call inserted it.
            Element signatureMethodElem = DOMUtils.getChildElementByTagNameNS(signedInfoDOMElem_,
                                                                              "http://www.w3.org/2000/09/xmldsig#",
                                                                              "SignatureMethod", 1);
            signedInfoDOMElem_.replaceChild(signatureAlgorithm.toElement(signedInfoDOMElem_.getOwnerDocument()),
                                               signatureMethodElem);

         }
         // The field is assigned only after the DOM change succeeds, so an AlgorithmException
         // leaves the previous algorithm in place.
         signatureAlgorithm_ = signatureAlgorithm;
      } catch (AlgorithmException ex) {
         throw new SignedInfoException("SignedInfo.03", ex);
      }

   }


   /**
    * Returns Id attribute value.
    *
    * @return the Id attribute value, or <code>null</code> if the Id attribute
    * hasn't been set.
    */
   public String getId() {
      return (idAttr_ == null ? null : idAttr_.getValue());
   }


   /**
    * Sets the Id attribute value.
    *
    * @param newId the Id attribute value, or <code>null</code> to remove it.
    *
    * @exception IXSILRuntimeException  if the Id cannot be registered or unregistered.
    */
   public void setId(String newId) {

      String oldId = getId();
      // The DOM attribute is written before the ID registry is updated. A DOMUtilsException below
      // therefore leaves the attribute changed.
      DOMUtils.setAttribute(signedInfoDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "",
                               "Id", newId);

      try {
         // oldId was read before the attribute was written. idAttr_ is refreshed at the end of
         // the method.
         if (oldId != null) {
            DOMUtils.unregisterID(signedInfoDOMElem_.getOwnerDocument(), oldId);
         }

         if (newId != null) {
            DOMUtils.registerID(signedInfoDOMElem_.getOwnerDocument(), signedInfoDOMElem_, newId);
         }
      } catch (DOMUtilsException ex) {
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }

      // The node is re-read so that later getId calls see the attribute now in the DOM. The field
      // is null once the Id has been removed.
      idAttr_ = (newId == null ? null
                               : signedInfoDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                                                                       "Id"));
   }


   /**
    * Getter for all VerifierReferences contained in this SignedInfo object.
    *
    * @return an array of all VerifierReferences contained in this SignedInfoBase object,
    * or <code>null</code> if it doesn't contain any Reference.
    */
   public VerifierReference[] getVerifierReferences() {

      // This returns null for no References, whereas getSignerReferences returns an empty array.
      if (references_.size() == 0) {
         return null;
      }

      VerifierReference[] verifierReferences = new VerifierReference[references_.size()];

      for (int i = 0; i < references_.size(); i++) {
         verifierReferences[i] = (VerifierReference) references_.get(i);
      }

      return verifierReferences;
   }


   /**
    * Removes a <code>SignerReference</code> from this
    * <code>SignedInfo</code> object.
    *
    * @param signerReference the SignerReference to remove.
    *
    * @return the SignerReference that has been removed from this
    * <code>SignerSignedInfo</code> or <code>null</code>, if it is not contained.
    */
   public SignerReference removeReference(SignerReference signerReference) {

      Utils.checkArgForNull(signerReference, "signerReference");

      ReferenceImpl reference = (ReferenceImpl) signerReference;

      // A Reference that was never added is left untouched, including its addedToContainer_ flag.
      if (!references_.contains(reference)) {
         return null;
      }

      try {
         // The Id is unregistered before the element is detached so the document registry no
         // longer points at it.
         if (reference.idAttr_ != null) {
            DOMUtils.unregisterID(signedInfoDOMElem_.getOwnerDocument(), reference.getId());
         }
      } catch (DOMUtilsException ex) {
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }

      // Clearing the flag allows this Reference to be passed to addReference again.
      reference.addedToContainer_ = false;
      signedInfoDOMElem_.removeChild(reference.referenceDOMElem_);
      boolean removallSuccessful = references_.remove(reference);

      // Only a URI-less Reference can have set referenceWithoutURIExists_, so only its removal
      // clears the flag and makes room for a new one.
      if (reference.getURI() != null) {
         return reference;
      }

      if (removallSuccessful) {
         referenceWithoutURIExists_ = false;
      }

      return reference;
   }



   /**
    * Adds a <code>SignerReference</code> to this
    * <code>SignerSignedInfo</code>.
    *
    * @param signerReference the SignerReference to add.
    *
    * @throws iaik.ixsil.exceptions.SignedInfoException
    *        if this <code>SignedInfo</code> object already contains
    *        a <code>SignerReference</code> object without
    *        URI attribute.
    * @return the SignerReference that has been added, or <code>null</code>
    * if the <code>SignerReference</code> has already been added to a
    * <code>SignerSignedInfo</code>.
    */
   public SignerReference addReference(SignerReference signerReference)
   throws SignedInfoException {

      Utils.checkArgForNull(signerReference, "signerReference");

      ReferenceImpl reference = (ReferenceImpl) signerReference;

      // A Reference already placed in a SignedInfo is rejected with null rather than an exception.
      // This prevents its element from being attached twice.
      if (reference.addedToContainer_) {
         return null;
      }

      // This enforces the same single URI-less Reference rule as loading does.
      if (reference.getURI() == null && referenceWithoutURIExists_) {
         throw new SignedInfoException("SignedInfo.02");
      }

      try {
         if (reference.idAttr_ != null) {
            DOMUtils.registerID(signedInfoDOMElem_.getOwnerDocument(), reference.referenceDOMElem_,
                                   reference.getId());
         }
      } catch (DOMUtilsException ex) {
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }

      if (reference.getURI() == null) {
         referenceWithoutURIExists_ = true;

      }

      reference.addedToContainer_ = true;

      // Appending keeps References after SignatureMethod and CanonicalizationMethod, because the
      // setters always insert those before the first Reference. It also keeps References in
      // insertion order.
      signedInfoDOMElem_.appendChild(reference.referenceDOMElem_);
      references_.add(reference);

      return reference;
   }




   /**
    * Creates an empty <code>SignerReference</code>.
    *
    * @return an empty <code>SignerReference</code>.
    */
   public SignerReference createReference() {

      Element referenceDOMElem;
      try {
         // The element is created in the signature document but not attached to it; addReference
         // attaches it. The configured prefix is used verbatim before the local name, so it must
         // include its own separator.
         referenceDOMElem = signedInfoDOMElem_.getOwnerDocument().createElementNS(
                               "http://www.w3.org/2000/09/xmldsig#",
                               IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Reference");
         return new ReferenceImpl(referenceDOMElem, uriResolverParameters_, true);
      } catch (ReferenceException ex) {
         throw new IXSILRuntimeException("IXSILRuntime.01", ex);
      }
   }


   /**
    * Creates the SignedInfo object from a DOM element.
    *
    * @param signedInfoElement the SignedInfo element to initialize
    *        this object from.
    * @param uriResolverParameters parameters containing the reference
    *        resolvers and the signature BaseURI.
    * @param signingInit <code>true</code> if this SignedInfo is
    *        created while a Signer constructs a new signature.<br>
    *        <code>false</code> if this SignedInfo is created while
    *        a verifier is loading a signature.
    *
    * @exception SignedInfoException if the SignedInfo element cannot be
    *        loaded for verification.
    */
   protected SignedInfoBase(Element signedInfoElement,
                            UriResolverParameters uriResolverParameters,
                            boolean signingInit)
   throws SignedInfoException {

      // This must be assigned before verifyingInit, because each loaded ReferenceImpl receives
      // these parameters.
      this.uriResolverParameters_ = uriResolverParameters;


      if (signingInit) {
         signingInit(signedInfoElement);
      } else {
         verifyingInit(signedInfoElement);
      }
   }
}
