/*
 * Wraps an XML Signature `Signature` DOM element for both signing and verifying; the handler's
 * `useCase_` flag picks which constructor path fills the fields. In signing, the constructor
 * appends a fresh `SignedInfo`. The caller may then attach a `KeyInfo` through the signer key
 * manager and add `Object` elements. `computeDigestInputs` or `sign` then runs: `sign` digests
 * every reference, canonicalizes `SignedInfo`, signs it and writes a Base64 `SignatureValue`. In
 * verifying, the constructor reads the existing `SignedInfo`, `SignatureValue` and `Object`
 * children, and `verify` rechecks each reference digest and then the signature value, building a
 * key manager from `KeyInfo` when needed. Namespace declarations are distributed at most once per
 * handler, through its shared `addedNSDecls_` slot, by whichever of `computeDigestInputs`, `sign`
 * or `verify` runs first.
 */
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.DOMUtilsException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.SignerKeyManager;
import iaik.ixsil.keyinfo.VerifierKeyManager;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * One object serves both the signer and verifier views, so which fields are filled depends on the
 * use case chosen in the constructor.
 */
class Signature2
    implements SignerSignature, VerifierSignature {
    
    /**
     * Supplies the use-case flag, the URI resolver parameters handed to key managers, and the
     * shared `addedNSDecls_` slot that all three processing methods check before distributing
     * namespace declarations.
     */
    protected SignatureHandler signatureHandler_;
    
    /**
     * The internal DOM presentation of the Signature element.
     */
    protected Element signatureDOMElem_;
    
    /**
     * Null in the signing case until `sign` runs; each `sign` call removes the previous element
     * and creates a new one, so at most one `SignatureValue` child is kept.
     */
    protected Element signatureValueDOMElem_;
    
    /**
     * Tracked only by the signer `setKeyManager`, which uses it to replace or remove the `KeyInfo`
     * it inserted earlier; the verifying code looks `KeyInfo` up in the DOM instead.
     */
    protected Element keyInfoDOMElem_;
    
    /**
     * Cached `Id` attribute node; `getId` reads through it, so `setId` must refresh it after
     * changing the attribute.
     */
    protected Attr idAttr_;
    
    /**
     * Wraps the `SignedInfo` child; `sign` and `verify` canonicalize its DOM element and take the
     * canonicalization and signature algorithms from it.
     */
    protected SignedInfo signedInfo_;
    
    /**
     * Set explicitly through the verifier `setKeyManager`, or created lazily from the `KeyInfo`
     * child by `getKeyManager` or `verify`; once set, neither of those rebuilds it.
     */
    protected VerifierKeyManager verifierKeyManager_;
    
    /**
     * Stays null until the first `Object` is read or added; `getObjects` reports both null and
     * empty as null.
     */
    protected List objects_;
    
    /**
     * Creates a signature according to the actual use case associated with the
     * passed in <code>org.w3c.dom.Element</code> element passed
     * as the first argument. Depending on the actual use-case either
     * {@link #signingInit} or
     * {@link #verifyingInit} is invoked.
     * @param signatureDOMElem The actual <code>org.w3c.dom.Element</code>
     *            element representing the new <code>Signature</code> element.
     * @param signatureHandler The signature handler creating the
     *            <code>Signature</code> object.
     * @exception SignatureException If an error happened while initializing the
     *                signature.
     */
    protected Signature2(Element signatureDOMElem,SignatureHandler signatureHandler)
            throws SignatureException {
        
        // Stored before dispatching because both init paths read the handler, including
        // `SignedInfo` construction.
        this.signatureHandler_ = signatureHandler;
        // signing use case
        if (this.signatureHandler_.useCase_) {
            this.signingInit(signatureDOMElem);
        }
        // verifying use case
        else {
            this.verifyingInit(signatureDOMElem);
        }
    } 
    
    // signing/verifying initializations
    
    /**
     * Initialization for the signing use case. A new <code>SignedInfo</code>
     * element is created and appended to the passed-in
     * <code>Signature</code> DOM element.
     * 
     * @param signatureDOMElem The actual <code>org.w3c.dom.Element</code>
     *            element representing the new <code>Signature</code> element.
     * @exception SignatureException If an exceptional situation happened while
     *                working with the signature.
     * @see #Signature2(Element, SignatureHandler)
     */
    protected void signingInit(Element signatureDOMElem)
            throws SignatureException {
        try {
            Element signedInfoDOMElem;
            
            // The `Signature` element itself is supplied by the handler; this method only adds
            // children to it.
            this.signatureDOMElem_ = signatureDOMElem;
            this.idAttr_ = null;
            
            // Namespaced creation and attribute access below need DOM Level 2 Core; the
            // "Signature.101" exception thrown here is caught by the surrounding catch and
            // rethrown wrapped as "Signature.04".
            if (this.signatureDOMElem_ != null) {
                if (!this.signatureDOMElem_.getOwnerDocument()
                        .getImplementation().hasFeature("Core", "2.0")) {
                    throw new SignatureException("Signature.101");
                }
            }
            
            // initialization of SignedInfo
            signedInfoDOMElem = signatureDOMElem.getOwnerDocument()
                    .createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                    + "SignedInfo");
            // `SignedInfo` is appended first, so it stays the first child; `KeyInfo` and
            // `SignatureValue` are later inserted before `Object` elements, giving the order
            // `SignedInfo`, `SignatureValue`, `KeyInfo`, `Object`s.
            signatureDOMElem.appendChild(signedInfoDOMElem);
            this.signedInfo_ = new SignedInfo(signedInfoDOMElem,
                    this.signatureHandler_);
            
            // A new signature has no value until `sign` creates one.
            this.signatureValueDOMElem_ = null;
            
            // initialization
            this.objects_ = null;
        } catch (Exception ex) {
            // Every failure, including the DOM feature check above, surfaces as "Signature.04".
            throw new SignatureException("Signature.04", ex);
        }
    }
    
    /**
     * Initialization for the verifying use case. The <code>SignedInfo</code>,
     * <code>SignatureValue</code> and <code>Object</code> children of the
     * passed-in <code>Signature</code> DOM element are read.
     * 
     * @param signatureDOMElem The actual <code>org.w3c.dom.Element</code>
     *            element representing the <code>Signature</code> element.
     * @exception SignatureException If an error happened while initializing the
     *                signature object.
     * @see #Signature2(Element, SignatureHandler)
     */
    protected void verifyingInit(Element signatureDOMElem)
            throws SignatureException {
        try {
            this.signatureDOMElem_ = signatureDOMElem;
            // Yields null when the element has no `Id` attribute, which makes `getId` return null.
            this.idAttr_ = this.signatureDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
            
            // initialization of SignedInfo
            Element signedInfoDOMElem;
            // The index is 1-based and picks the first matching child, the same convention the
            // `Object` loop below relies on.
            signedInfoDOMElem = DOMUtils.getChildElementByTagNameNS(this.signatureDOMElem_, (
                    "http://www.w3.org/2000/09/xmldsig#"), "SignedInfo", 1);
            // A `Signature` without `SignedInfo` cannot be verified; this exception passes through
            // the catch below unchanged, keeping its code.
            if (signedInfoDOMElem == null) {
                throw new SignatureException("Signature.01");
            }
            this.signedInfo_ = new SignedInfo(signedInfoDOMElem,
                    this.signatureHandler_);
            
            // initialization of SignatureValue
            this.signatureValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(
                    this.signatureDOMElem_,
                    ("http://www.w3.org/2000/09/xmldsig#"), "SignatureValue", 1);
            // A missing `SignatureValue` is rejected here, so `verify` can read its first child
            // without a null check on the element.
            if (this.signatureValueDOMElem_ == null) {
                throw new SignatureException("Signature.02");
            }
            
            // Walks `Object` children by 1-based index until a lookup returns null; for example,
            // with two `Object` children the indexes 1 and 2 succeed and 3 ends the loop.
            int i = 1;
            Element objectDOMElem = null;
            do {
                objectDOMElem = DOMUtils.getChildElementByTagNameNS(
                        this.signatureDOMElem_,
                        ("http://www.w3.org/2000/09/xmldsig#"), "Object", i++);
                if (objectDOMElem != null) {
                    // The list is created on first need, so a signature with no `Object` children
                    // keeps `objects_` null.
                    if (this.objects_ == null) {
                        this.objects_ = new ArrayList();
                    }
                    this.objects_.add(new Object(objectDOMElem,
                            this.signatureDOMElem_.getOwnerDocument()));
                    
                }
            }
            while (objectDOMElem != null);
            
        } catch (Exception ex) {
            // Specific codes such as "Signature.01" or "Signature.02" are preserved; only
            // unexpected exceptions are wrapped as "Signature.03".
            if (ex instanceof SignatureException) {
                throw (SignatureException) ex;
            }
            throw new SignatureException("Signature.03", ex);
        }
    }
    
    // access methods
    
    /**
     * See {@link VerifierSignature#setId VerifierSignature}.
     */
    public void setId(String id) {
        // The old value must be captured before the attribute is overwritten so that its
        // registration can be dropped.
        String prevId = this.getId();
        DOMUtils.setAttribute(this.signatureDOMElem_,
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
        
        try {
            // Unregistering the old ID and registering the new one keeps ID lookups in the owner
            // document pointing at this element; a null `id` only removes the old entry.
            if (prevId != null) {
                DOMUtils.unregisterID(this.signatureDOMElem_.getOwnerDocument(),
                        prevId);
            }
            if (id != null) {
                DOMUtils.registerID(this.signatureDOMElem_.getOwnerDocument(),
                        this.signatureDOMElem_, id);
            }
        } catch (DOMUtilsException ex) {
            // `setId` declares no checked exceptions, so registry failures are converted to an
            // unchecked runtime exception.
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
        
        // Refreshes the cache from the element; for a null `id` the cache is cleared so `getId`
        // returns null.
        this.idAttr_ = (id == null ? null : this.signatureDOMElem_
                .getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Id"));
    }
    
    /**
     * See {@link VerifierSignature#getId VerifierSignature}.
     */
    public String getId() {
        return (this.idAttr_ == null ? null : this.idAttr_.getValue());
    }
    
    /**
     * See {@link SignerSignature#getSignerSignedInfo SignerSignature}.
     */
    public SignerSignedInfo getSignerSignedInfo() {
        // The same `SignedInfo` instance backs both the signer and verifier views.
        return this.signedInfo_;
    }
    
    /**
     * See {@link VerifierSignature#getVerifierSignedInfo VerifierSignature}.
     */
    public VerifierSignedInfo getVerifierSignedInfo() {
        return this.signedInfo_;
    }
    
    /**
     * See {@link SignerSignature#setKeyManager SignerSignature}.
     */
    public void setKeyManager(SignerKeyManager signerKeyManager)
            throws SignatureException {
        try {
            Element keyInfoDOMElem;
            
            // A null manager, or one returning no `KeyInfo`, leaves this null, which the branches
            // below treat as "no `KeyInfo` wanted".
            keyInfoDOMElem = null;
            if (signerKeyManager != null) {
                keyInfoDOMElem = signerKeyManager.getKeyInfo();
            }
            
            // First-time case: nothing was inserted before, so the new `KeyInfo` is inserted if
            // there is one; if both are null, nothing changes.
            if (this.keyInfoDOMElem_ == null) {
                if (keyInfoDOMElem != null) {
                    // `signerKeyManager` is non-null here, because `keyInfoDOMElem` can only be
                    // non-null when a manager supplied it.
                    if (signerKeyManager.getId() != null) {
                        DOMUtils.registerID(this.signatureDOMElem_
                                .getOwnerDocument(), keyInfoDOMElem,
                                signerKeyManager.getId());
                    }
                    
                    Element firstObjectDOMElem;
                    
                    // the KeyInfo element goes before the first Object element
                    firstObjectDOMElem = DOMUtils.getChildElementByTagNameNS(
                            this.signatureDOMElem_, (
                            "http://www.w3.org/2000/09/xmldsig#"), "Object", 1);
                    if (firstObjectDOMElem == null) {
                        this.signatureDOMElem_.appendChild(keyInfoDOMElem);
                    } else {
                        this.signatureDOMElem_.insertBefore(keyInfoDOMElem,
                                firstObjectDOMElem);
                    }
                }
            } else {
                String keyInfoId;
                
                // deregister ID
                keyInfoId = this.keyInfoDOMElem_.getAttributeNS(
                        IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                if (!"".equals(keyInfoId)) {
                    DOMUtils.unregisterID(this.signatureDOMElem_
                            .getOwnerDocument(), keyInfoId);
                }
                
                if (keyInfoDOMElem != null) {
                    if (signerKeyManager.getId() != null) {
                        DOMUtils.registerID(this.signatureDOMElem_
                                .getOwnerDocument(), keyInfoDOMElem,
                                signerKeyManager.getId());
                    }
                    // `replaceChild` keeps the new `KeyInfo` at the position of the old one, so
                    // the child order is preserved.
                    this.signatureDOMElem_.replaceChild(keyInfoDOMElem,
                            this.keyInfoDOMElem_);
                } else {
                    // A null or empty manager removes the previously inserted `KeyInfo` entirely.
                    this.signatureDOMElem_.removeChild(this.keyInfoDOMElem_);
                }
            }
            // Recorded only after the DOM changes succeed, so the next call knows whether to
            // insert or replace; any failure surfaces as "Signature.100".
            this.keyInfoDOMElem_ = keyInfoDOMElem;
        } catch (Exception ex) {
            throw new SignatureException("Signature.100", ex);
        }
    }
    
    /**
     * See {@link VerifierSignature#setKeyManager VerifierSignature}.
     */
    public void setKeyManager(VerifierKeyManager verifierKeyManager) {
        // An explicitly set manager takes precedence over the lazy creation in `getKeyManager` and
        // `verify`.
        this.verifierKeyManager_ = verifierKeyManager;
    }
    
    /**
     * Returns the DOM element representing this signature.
     */
    public Element getSignatureDOMElement() {
        return this.signatureDOMElem_;
    }
    
    /**
     * See {@link VerifierSignature#getKeyManager VerifierSignature}.
     */
    public VerifierKeyManager getKeyManager() throws SignatureException {
        // Built lazily on the first call; if the signature has no `KeyInfo` child, this returns
        // null and repeats the search on later calls.
        if (this.verifierKeyManager_ == null) {
            try {
                Element keyInfoDOMElem;
                
                keyInfoDOMElem = DOMUtils.getChildElementByTagNameNS(
                        this.signatureDOMElem_, (
                        "http://www.w3.org/2000/09/xmldsig#"), "KeyInfo", 1);
                if (keyInfoDOMElem != null) {
                    // The implementing class is named by an init property and instantiated through
                    // its no-argument constructor; any failure, including a bad class name,
                    // becomes "Signature.12".
                    this.verifierKeyManager_ = (VerifierKeyManager) Class
                            .forName(
                            IXSILInit
                            .getInitProperty("VerifierKeyManager.ImplementingClass"))
                            .newInstance();
                    this.verifierKeyManager_
                            .setURIResolverParameters(this.signatureHandler_.uriResolverParameters_);
                    this.verifierKeyManager_.setKeyInfo(keyInfoDOMElem);
                }
            } catch (Exception ex) {
                throw new SignatureException("Signature.12", ex);
            }
        }
        
        return this.verifierKeyManager_;
    }
    
    /**
     * See {@link SignerSignature#createObject
     * SignerSignature}.
     */
    public Object createObject(String content) {
        // Each `createObject` variant builds an `Object` owned by this signature's document but
        // does not attach it; `addObject` inserts it into the signature.
        Utils.checkArgForNull(content, "content");
        
        return new Object(this.signatureDOMElem_.getOwnerDocument(), content);
    }
    
    /**
     * See {@link SignerSignature#createObject
     * SignerSignature}.
     */
    
    public Object createObject(DocumentFragment content) {
        Utils.checkArgForNull(content, "content");
        
        return new Object(this.signatureDOMElem_.getOwnerDocument(), content);
    }
    
    /**
     * See {@link SignerSignature#createObject
     * SignerSignature}.
     */
    
    public Object createObject(Element content) {
        Utils.checkArgForNull(content, "content");
        
        return new Object(this.signatureDOMElem_.getOwnerDocument(), content);
    }
    
    /**
     * See {@link SignerSignature#createObject
     * SignerSignature}.
     */
    public Object createObject(SignerSignatureProperties signatureProperties) {
        Utils.checkArgForNull(signatureProperties, "signatureProperties");
        
        // The argument must be this package's `SignatureProperties` implementation, otherwise the
        // cast throws `ClassCastException`.
        return new Object(this.signatureDOMElem_.getOwnerDocument(),
                (SignatureProperties) signatureProperties);
    }
    
    /**
     * See {@link SignerSignature#createObject
     * SignerSignature}.
     */
    
    public Object createObject(SignerManifest manifest) {
        Utils.checkArgForNull(manifest, "manifest");
        
        // The argument must be a `SignatureManifest`, for the same reason.
        return new Object(this.signatureDOMElem_.getOwnerDocument(),
                (SignatureManifest) manifest);
    }
    
    /**
     * See {@link SignerSignature#addObject SignerSignature}.
     */
    
    public Object addObject(Object object) {
        Utils.checkArgForNull(object, "object");
        
        // Adding the same object twice is a no-op that returns null, keeping the list, DOM and ID
        // registry free of duplicates.
        if (object.addedToSignature_) {
            return null;
        }
        
        object.addedToSignature_ = true;
        
        try {
            // IDs of elements inside the object are registered first, then the object's own ID, so
            // references by ID to either resolve in the owner document.
            if (object.containedElemsWithID_ != null) {
                Iterator iter;
                Element containedDOMElem;
                String id;
                
                for (iter = object.containedElemsWithID_.iterator(); iter
                        .hasNext();) {
                    containedDOMElem = (Element) iter.next();
                    // Each contained element's ID is read from its attribute when the object is
                    // added, rather than stored in advance.
                    id = containedDOMElem.getAttributeNS(
                            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                    DOMUtils
                            .registerID(this.signatureDOMElem_
                            .getOwnerDocument(), containedDOMElem, id);
                }
            }
            if (object.id_ != null) {
                DOMUtils.registerID(this.signatureDOMElem_.getOwnerDocument(),
                        object.containerDOMElem_, object.id_);
            }
        } catch (DOMUtilsException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
        
        if (this.objects_ == null) {
            this.objects_ = new ArrayList();
        }
        
        // The list order matches DOM order because each object is also appended as the last child.
        this.objects_.add(object);
        
        // Appending at the end keeps `Object` elements after `SignedInfo`, `SignatureValue` and
        // `KeyInfo`.
        this.signatureDOMElem_.appendChild(object.containerDOMElem_);
        
        return object;
    } // addObject
    
    /**
     * Returns the objects of this signature, or <code>null</code> if there
     * are none.
     */
    
    public Object[] getObjects() {
        // Null is returned both before any object exists and after all have been removed.
        if (this.objects_ == null || this.objects_.size() == 0) {
            return null;
        }
        
        Object[] result;
        
        // A fresh array is built each call, so changing it does not alter the internal list.
        result = new Object[this.objects_.size()];
        for (int i = 0; i < this.objects_.size(); i++) {
            result[i] = (Object) this.objects_.get(i);
        }
        
        return result;
    }
    
    /**
     * See {@link SignerSignature#removeObject SignerSignature}.
     */
    
    public Object removeObject(Object object) {
        Utils.checkArgForNull(object, "object");
        
        // Removing an object that is not attached returns null and changes nothing.
        if (!object.addedToSignature_) {
            return null;
        }
        
        object.addedToSignature_ = false;
        
        try {
            // Mirrors `addObject`: contained-element IDs and then the object's own ID are
            // unregistered, so stale IDs no longer resolve to detached elements.
            if (object.containedElemsWithID_ != null) {
                Iterator iter;
                Element containedDOMElem;
                String id;
                
                for (iter = object.containedElemsWithID_.iterator(); iter
                        .hasNext();) {
                    containedDOMElem = (Element) iter.next();
                    id = containedDOMElem.getAttributeNS(
                            IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
                    DOMUtils.unregisterID(this.signatureDOMElem_
                            .getOwnerDocument(), id);
                }
            }
            
            if (object.id_ != null) {
                DOMUtils.unregisterID(this.signatureDOMElem_.getOwnerDocument(),
                        object.id_);
            }
        } catch (DOMUtilsException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
        
        // The object is removed from both the list and the DOM, so it can be added again later.
        this.objects_.remove(object);
        this.signatureDOMElem_.removeChild(object.containerDOMElem_);
        
        return object;
    } // removeObject
    
    /**
     * See {@link SignerSignature#computeDigestInputs
     * SignerSignature}.
     */
    public void computeDigestInputs() throws SignatureException {
        // initialization
        {
            // Namespace declarations are distributed over the `Signature` subtree only once per
            // handler; `sign` and `verify` check the same slot, so whichever runs first does the
            // work.
            if (this.signatureHandler_.addedNSDecls_ == null) {
                this.signatureHandler_.addedNSDecls_ = (Transform.
                        distributeNSDeclarations(this.signatureDOMElem_, true));
            }
        }
        
        Reference[] references;
        references = (Reference[]) this.signedInfo_.getSignerReferences();
        
        Reference reference;
        for (int i = 0; i < references.length; i++) {
            try {
                reference = references[i];
                // Asks each reference to process its transforms, passing the reference's own
                // transform count.
                reference.internalProcessTransforms(reference
                        .getTransformsNumber(), true, false);
            } catch (Exception ex) {
                // The message index is 1-based, so a failure in the third reference reports 3; the
                // first failure stops processing of the remaining references.
                java.lang.Object[] messageArgs = { new Integer(i + 1) };
                throw new SignatureException("Signature.14", messageArgs, ex);
            }
        }
    }

    /**
     * See {@link SignerSignature#sign SignerSignature}.
     */
    
    public void sign() throws SignatureException {
        try {
            if (this.signatureHandler_.addedNSDecls_ == null) {
                this.signatureHandler_.addedNSDecls_ = (Transform.
                        distributeNSDeclarations(this.signatureDOMElem_, true));
            }
            
            int i = 0;
            
            Reference[] references;
            references = (Reference[]) this.signedInfo_.getSignerReferences();
            
            Reference reference;
            // All reference digests are computed before `SignedInfo` is canonicalized, so the
            // signed bytes include the fresh digest values held in its references.
            for (i = 0; i < references.length; i++) {
                try {
                    reference = references[i];
                    reference.computeDigest();
                } catch (Exception ex) {
                    java.lang.Object[] messageArgs = { new Integer(i + 1) };
                    // Reports the 1-based position of the failing reference; the outer catch
                    // rethrows this unchanged.
                    throw new SignatureException("Signature.13", messageArgs, ex);
                }
            }
            
            // canonicalization of the SignedInfo element
            XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
            // The expression selects every node, attribute and namespace node under `SignedInfo`,
            // giving the node-set input the canonicalization algorithm expects.
            xpathUtils.setupContext(
                    "(.//. | .//@* | .//namespace::*)",
                    this.signedInfo_.signedInfoDOMElem_, null, null);
            NodeList selectedNodes = xpathUtils.selectNodeSet(this.signedInfo_.signedInfoDOMElem_);
            
            CanonicalizationAlgorithm canonicalizationAlg;
            canonicalizationAlg = this.signedInfo_.getCanonicalizationAlgorithm();
            // Signing cannot proceed without a canonicalization method, so this is reported as its
            // own error.
            if (canonicalizationAlg == null) {
                throw new SignatureException("Signature.11");
            }
            canonicalizationAlg.setInput(selectedNodes);
            
            byte[] canonSignedInfo;
            InputStream cin=canonicalizationAlg.canonicalize();
            // The canonical form is read completely into memory and then rewrapped as a byte
            // stream to feed the signature algorithm.
            canonSignedInfo = Utils.readFromInputStream(cin);
            
            cin = new ByteArrayInputStream(canonSignedInfo);
            
            // sign
            SignatureAlgorithm signatureAlg;
            signatureAlg = this.signedInfo_.getSignatureAlgorithm();
            if (signatureAlg == null) {
                throw new SignatureException("Signature.06");
            }
            
            signatureAlg.setInput(cin);
            byte[] signedData;
            cin = signatureAlg.sign();
            signedData = Utils.readFromInputStream(cin);
            cin = new ByteArrayInputStream(signedData);
            // The raw signature bytes are Base64-encoded, giving ASCII text for the
            // `SignatureValue` content.
            byte[] encodedResult = Utils.base64Encode(Utils.readFromInputStream(cin));
            
            // Any earlier `SignatureValue` is removed so that repeated `sign` calls do not leave
            // two values.
            if (this.signatureValueDOMElem_ != null) {
                this.signatureDOMElem_.removeChild(this.signatureValueDOMElem_);
            }
            this.signatureValueDOMElem_ = this.signatureDOMElem_
                    .getOwnerDocument().createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#",
                    IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
                    + "SignatureValue");
            Text textNode;
            // Base64 output is pure ASCII, so decoding it as ISO-8859-1 maps each byte to one
            // character.
            textNode = this.signatureDOMElem_.getOwnerDocument()
                    .createTextNode(
                    new String(encodedResult,
                    IXSILConstants.JAVA_ENCODING_ISO88591_));
            this.signatureValueDOMElem_.appendChild(textNode);
            
            // insert the SignatureValue element before the KeyInfo element,
            // else before the first Object element, else at the end
            Element child;
            // Placement order: before `KeyInfo` if present, otherwise before the first `Object`,
            // otherwise at the end, so `SignatureValue` always directly follows `SignedInfo`.
            child = DOMUtils.getChildElementByTagNameNS(this.signatureDOMElem_,
                    (
                    "http://www.w3.org/2000/09/xmldsig#"), "KeyInfo", 1);
            if (child == null) {
                child = DOMUtils.getChildElementByTagNameNS(
                        this.signatureDOMElem_,
                        ("http://www.w3.org/2000/09/xmldsig#"), "Object", 1);
            }
            if (child == null) {
                this.signatureDOMElem_.appendChild(this.signatureValueDOMElem_);
            } else {
                this.signatureDOMElem_.insertBefore(
                        this.signatureValueDOMElem_, child);
            }
            
            XMLCounter.getInstance().trigger(8);
            
        } catch (Exception ex) {
            // Codes such as "Signature.13", "Signature.11" and "Signature.06" survive unchanged;
            // anything else becomes "Signature.07".
            if (ex instanceof SignatureException) {
                throw (SignatureException) ex;
            }
            throw new SignatureException("Signature.07", ex);
        }
    } // sign
    
    /**
     * See {@link VerifierSignature#verify VerifierSignature}.
     */
    
    public void verify() throws SignatureException {
        try {
            // initialization
            if (this.signatureHandler_.addedNSDecls_ == null) {
                // Same one-time namespace distribution as in signing, so digests and canonical
                // bytes are computed over the same namespace context.
                this.signatureHandler_.addedNSDecls_ = (Transform.
                        distributeNSDeclarations(this.signatureDOMElem_, true));
            }
            
            Reference[] references;
            // References are fetched through the signer accessor and cast to `Reference`, which
            // this package's `SignedInfo` returns in both use cases.
            references = (Reference[]) this.signedInfo_.getSignerReferences();
            
            Reference reference;
            for (int i = 0; i < references.length; i++) {
                reference = references[i];
                // Verification stops at the first reference whose digest does not match and
                // reports its 1-based position; for example, a mismatch in the second reference
                // reports 2.
                if (!reference.verifyDigest()) {
                    java.lang.Object[] messageArgs = { new Integer(i + 1) };
                    throw new SignatureException("Signature.09", messageArgs);
                }
            }
            
            // canonicalization of the SignedInfo element
            XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
            // The node set is selected the same way as in `sign`, so both sides canonicalize
            // identical input.
            xpathUtils.setupContext(
                    "(.//. | .//@* | .//namespace::*)",
                    this.signedInfo_.signedInfoDOMElem_, null, null);
            NodeList selectedNodes = xpathUtils.selectNodeSet(this.signedInfo_.signedInfoDOMElem_);
            
            CanonicalizationAlgorithm canonicalizationAlg;
            canonicalizationAlg = this.signedInfo_.getCanonicalizationAlgorithm();
            canonicalizationAlg.setInput(selectedNodes);
            
            byte[] canonSignedInfo;
            InputStream cin=
            
            canonicalizationAlg.canonicalize();
            
            canonSignedInfo = Utils.readFromInputStream(cin);
            // Like `sign`, the canonical `SignedInfo` bytes are buffered and rewrapped before they
            // are passed to the algorithm.
            cin =new ByteArrayInputStream(canonSignedInfo);
            
            // The value is taken from the first child node of `SignatureValue`, turned into
            // ISO-8859-1 bytes and Base64-decoded into the raw signature.
            byte[] signedData = Utils.base64Decode(this.signatureValueDOMElem_.getFirstChild().
                    getNodeValue().getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
            
            SignatureAlgorithm signatureAlg;
            signatureAlg = this.signedInfo_.getSignatureAlgorithm();
            // A key is only resolved when the algorithm does not already have one; a manager set
            // earlier is reused, otherwise one is built from `KeyInfo`.
            if (signatureAlg.verifierKeyUnknown()) {
                if (this.verifierKeyManager_ == null) {
                    Element keyInfoDOMElem;
                    keyInfoDOMElem = DOMUtils.getChildElementByTagNameNS(
                            this.signatureDOMElem_, (
                            "http://www.w3.org/2000/09/xmldsig#"), "KeyInfo", 1);
                    // With no key and no `KeyInfo` to derive one from, verification fails with
                    // "Signature.05".
                    if (keyInfoDOMElem == null) {
                        throw new SignatureException("Signature.05");
                    }
                    
                    this.verifierKeyManager_ = (VerifierKeyManager) IXSILInit
                            .forName(
                            IXSILInit
                            .getInitProperty("VerifierKeyManager.ImplementingClass"))
                            .newInstance();
                    this.verifierKeyManager_.setKeyInfo(keyInfoDOMElem);
                    this.verifierKeyManager_
                            .setURIResolverParameters(this.signatureHandler_.uriResolverParameters_);
                }
                signatureAlg.setVerifierKey(this.verifierKeyManager_
                        .getVerifierKey());
            }
            
            // The canonical `SignedInfo` is the signed data, and the decoded `SignatureValue`
            // bytes are passed separately to `verify`.
            signatureAlg.setInput(cin);
            
            cin = new ByteArrayInputStream(signedData);
            
            boolean valid;
            valid = signatureAlg.verify(cin);
            // `verify` returns normally only if every reference digest and the signature value
            // check out; otherwise a `SignatureException` is thrown.
            if (!valid) {
                throw new SignatureException("Signature.10");
            }
            
            XMLCounter.getInstance().trigger(9);
        } catch (Exception ex) {
            // Specific codes such as "Signature.09", "Signature.10" and "Signature.05" pass
            // through; other failures become "Signature.08".
            if (ex instanceof SignatureException) {
                throw (SignatureException) ex;
            }
            throw new SignatureException("Signature.08", ex);
        }
    } // verify
    
}
