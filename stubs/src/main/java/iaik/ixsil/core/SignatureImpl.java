// Stand-in for the third-party XML-signature library: the Signature element, for signers (it
// builds SignedInfo, SignatureValue, KeyInfo and Object children in schema order) and verifiers
// (it reads them). Written after the code base's own Signature2, the same class for the other
// internal API.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithm;
import iaik.ixsil.algorithms.SignatureAlgorithm;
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

class SignatureImpl implements SignerSignature, VerifierSignature {

  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  protected Element signatureDOMElem_;
  protected Element signatureValueDOMElem_;
  protected Element keyInfoDOMElem_;
  protected Attr idAttr_;
  protected SignedInfoBase signedInfo_;
  protected VerifierKeyManager verifierKeyManager_;
  protected List objects_;
  protected UriResolverParameters uriResolverParameters_;

  protected SignatureImpl(Element signatureDOMElem, UriResolverParameters uriResolverParameters,
      boolean signingInit) throws SignatureException {
    signatureDOMElem_ = signatureDOMElem;
    uriResolverParameters_ = uriResolverParameters;
    if (signingInit) {
      try {
        Element signedInfoDOMElem = signatureDOMElem.getOwnerDocument().createElementNS(DSIG,
            IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignedInfo");
        signatureDOMElem.appendChild(signedInfoDOMElem);
        signedInfo_ = new SignedInfoBase(signedInfoDOMElem, uriResolverParameters, true);
      } catch (Exception ex) {
        throw new SignatureException("Signature.04", ex);
      }
      return;
    }
    try {
      idAttr_ = signatureDOMElem.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
      Element signedInfoDOMElem = DOMUtils.getChildElementByTagNameNS(signatureDOMElem, DSIG, "SignedInfo", 1);
      if (signedInfoDOMElem == null) {
        throw new SignatureException("Signature.01");
      }
      signedInfo_ = new SignedInfoBase(signedInfoDOMElem, uriResolverParameters, false);
      signatureValueDOMElem_ = DOMUtils.getChildElementByTagNameNS(signatureDOMElem, DSIG, "SignatureValue", 1);
      if (signatureValueDOMElem_ == null) {
        throw new SignatureException("Signature.02");
      }
      keyInfoDOMElem_ = DOMUtils.getChildElementByTagNameNS(signatureDOMElem, DSIG, "KeyInfo", 1);
      Element objectDOMElem;
      for (int i = 1; (objectDOMElem = DOMUtils.getChildElementByTagNameNS(signatureDOMElem, DSIG, "Object", i)) != null; i++) {
        if (objects_ == null) {
          objects_ = new ArrayList();
        }
        objects_.add(new Object(objectDOMElem, signatureDOMElem.getOwnerDocument()));
      }
    } catch (SignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignatureException("Signature.03", ex);
    }
  }

  public void setId(String id) {
    try {
      String prevId = getId();
      if (prevId != null) {
        DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), prevId);
      }
      DOMUtils.setAttribute(signatureDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
      if (id != null) {
        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), signatureDOMElem_, id);
      }
    } catch (DOMUtilsException ex) {
      throw new IXSILRuntimeException("IXSILRuntime.01", ex);
    }
    idAttr_ = id == null ? null
        : signatureDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
  }

  public String getId() {
    return idAttr_ == null ? null : idAttr_.getValue();
  }

  public SignerSignedInfo getSignerSignedInfo() {
    return signedInfo_;
  }

  public VerifierSignedInfo getVerifierSignedInfo() {
    return signedInfo_;
  }

  /** Puts the manager's KeyInfo element before the first Object (or replaces the one there). */
  public void setKeyManager(SignerKeyManager signerKeyManager) throws SignatureException {
    try {
      Element keyInfo = signerKeyManager == null ? null : signerKeyManager.getKeyInfo();
      if (keyInfoDOMElem_ != null) {
        String id = keyInfoDOMElem_.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
        if (id.length() > 0) {
          DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), id);
        }
        signatureDOMElem_.removeChild(keyInfoDOMElem_);
        keyInfoDOMElem_ = null;
      }
      if (keyInfo != null) {
        if (signerKeyManager.getId() != null) {
          DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), keyInfo, signerKeyManager.getId());
        }
        signatureDOMElem_.insertBefore(keyInfo, DOMUtils.getChildElementByTagNameNS(signatureDOMElem_, DSIG, "Object", 1));
        keyInfoDOMElem_ = keyInfo;
      }
    } catch (Exception ex) {
      throw new SignatureException("Signature.100", ex);
    }
  }

  public void setKeyManager(VerifierKeyManager verifierKeyManager) {
    verifierKeyManager_ = verifierKeyManager;
  }

  public VerifierKeyManager getKeyManager() throws SignatureException {
    if (verifierKeyManager_ == null && keyInfoDOMElem_ != null) {
      try {
        VerifierKeyManager manager = (VerifierKeyManager) IXSILInit
            .forName(IXSILInit.getInitProperty("VerifierKeyManager.ImplementingClass"))
            .getDeclaredConstructor().newInstance();
        manager.setKeyInfo(keyInfoDOMElem_);
        verifierKeyManager_ = manager;
      } catch (Exception ex) {
        throw new SignatureException("Signature.12", ex);
      }
    }
    return verifierKeyManager_;
  }

  public Object createObject(String content) {
    Utils.checkArgForNull(content, "content");
    return new Object(signatureDOMElem_.getOwnerDocument(), content);
  }

  public Object createObject(DocumentFragment content) {
    Utils.checkArgForNull(content, "content");
    return new Object(signatureDOMElem_.getOwnerDocument(), content);
  }

  public Object createObject(Element content) {
    Utils.checkArgForNull(content, "content");
    return new Object(signatureDOMElem_.getOwnerDocument(), content);
  }

  public Object createObject(SignerSignatureProperties properties) {
    Utils.checkArgForNull(properties, "properties");
    return new Object(signatureDOMElem_.getOwnerDocument(), (SignatureProperties) properties);
  }

  public Object createObject(SignerManifest manifest) {
    Utils.checkArgForNull(manifest, "manifest");
    return new Object(signatureDOMElem_.getOwnerDocument(), (ManifestImpl) manifest);
  }

  /** Appends the Object and registers the Ids in it; null when it was added before. */
  public Object addObject(Object object) {
    Utils.checkArgForNull(object, "object");
    if (object.addedToSignature_) {
      return null;
    }
    try {
      for (Iterator it = ids(object); it.hasNext(); ) {
        Element e = (Element) it.next();
        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), e,
            e.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id"));
      }
      if (object.id_ != null) {
        DOMUtils.registerID(signatureDOMElem_.getOwnerDocument(), object.containerDOMElem_, object.id_);
      }
    } catch (DOMUtilsException ex) {
      throw new IXSILRuntimeException("IXSILRuntime.01", ex);
    }
    object.addedToSignature_ = true;
    if (objects_ == null) {
      objects_ = new ArrayList();
    }
    objects_.add(object);
    signatureDOMElem_.appendChild(object.containerDOMElem_);
    return object;
  }

  private static Iterator ids(Object object) {
    return object.containedElemsWithID_ == null ? new ArrayList().iterator() : object.containedElemsWithID_.iterator();
  }

  public Object[] getObjects() {
    return objects_ == null || objects_.isEmpty() ? null : (Object[]) objects_.toArray(new Object[0]);
  }

  /** Takes the Object out of the signature and unregisters its Ids; null when it is not in it. */
  public Object removeObject(Object object) {
    Utils.checkArgForNull(object, "object");
    if (objects_ == null || !objects_.remove(object)) {
      return null;
    }
    try {
      for (Iterator it = ids(object); it.hasNext(); ) {
        DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(),
            ((Element) it.next()).getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id"));
      }
      if (object.id_ != null) {
        DOMUtils.unregisterID(signatureDOMElem_.getOwnerDocument(), object.id_);
      }
    } catch (DOMUtilsException ex) {
      throw new IXSILRuntimeException("IXSILRuntime.01", ex);
    }
    object.addedToSignature_ = false;
    signatureDOMElem_.removeChild(object.containerDOMElem_);
    return object;
  }

  public void computeDigestInputs() throws SignatureException {
    ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_.getSignerReferences();
    for (int i = 0; i < references.length; i++) {
      try {
        references[i].processTransforms(references[i].getTransformsNumber());
      } catch (Exception ex) {
        throw new SignatureException("Signature.14", new java.lang.Object[] {Integer.valueOf(i + 1)}, ex);
      }
    }
  }

  /** The canonical form of SignedInfo. */
  protected InputStream canonicalSignedInfo() throws Exception {
    CanonicalizationAlgorithm canonicalizationAlg = signedInfo_.getCanonicalizationAlgorithm();
    if (canonicalizationAlg == null) {
      throw new SignatureException("Signature.11");
    }
    XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();
    xpathUtils.setupContext("(.//. | .//@* | .//namespace::*)", signedInfo_.signedInfoDOMElem_, null, null);
    canonicalizationAlg.setInput(xpathUtils.selectNodeSet(signedInfo_.signedInfoDOMElem_));
    return new ByteArrayInputStream(Utils.readFromInputStream(canonicalizationAlg.canonicalize()));
  }

  public void sign() throws SignatureException {
    try {
      ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_.getSignerReferences();
      for (int i = 0; i < references.length; i++) {
        try {
          references[i].computeDigest();
        } catch (Exception ex) {
          throw new SignatureException("Signature.13", new java.lang.Object[] {Integer.valueOf(i + 1)}, ex);
        }
      }
      SignatureAlgorithm signatureAlg = signedInfo_.getSignatureAlgorithm();
      if (signatureAlg == null) {
        throw new SignatureException("Signature.06");
      }
      InputStream canonSignedInfo = canonicalSignedInfo();
      signatureAlg.setInput(canonSignedInfo);
      byte[] encoded = Utils.base64Encode(Utils.readFromInputStream(signatureAlg.sign()));
      if (signatureValueDOMElem_ != null) {
        signatureDOMElem_.removeChild(signatureValueDOMElem_);
      }
      signatureValueDOMElem_ = signatureDOMElem_.getOwnerDocument().createElementNS(DSIG,
          IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "SignatureValue");
      signatureValueDOMElem_.appendChild(signatureDOMElem_.getOwnerDocument()
          .createTextNode(new String(encoded, IXSILConstants.JAVA_ENCODING_ISO88591_)));
      Element next = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_, DSIG, "KeyInfo", 1);
      if (next == null) {
        next = DOMUtils.getChildElementByTagNameNS(signatureDOMElem_, DSIG, "Object", 1);
      }
      signatureDOMElem_.insertBefore(signatureValueDOMElem_, next);
    } catch (SignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignatureException("Signature.07", ex);
    }
  }

  public void verify() throws SignatureException {
    try {
      ReferenceImpl[] references = (ReferenceImpl[]) signedInfo_.getSignerReferences();
      for (int i = 0; i < references.length; i++) {
        if (!references[i].verifyDigest()) {
          throw new SignatureException("Signature.09", new java.lang.Object[] {Integer.valueOf(i + 1)});
        }
      }
      InputStream canonSignedInfo = canonicalSignedInfo();
      byte[] signatureValue = Utils.base64Decode(signatureValueDOMElem_.getTextContent().trim()
          .getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
      SignatureAlgorithm signatureAlg = signedInfo_.getSignatureAlgorithm();
      if (signatureAlg.verifierKeyUnknown()) {
        if (getKeyManager() == null) {
          throw new SignatureException("Signature.05");
        }
        signatureAlg.setVerifierKey(verifierKeyManager_.getVerifierKey());
      }
      signatureAlg.setInput(canonSignedInfo);
      if (!signatureAlg.verify(new ByteArrayInputStream(signatureValue))) {
        throw new SignatureException("Signature.10");
      }
    } catch (SignatureException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new SignatureException("Signature.08", ex);
    }
  }
}
