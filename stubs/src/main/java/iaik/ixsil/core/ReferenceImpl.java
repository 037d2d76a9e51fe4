// Stand-in for the third-party XML-signature library: a Reference element, for signers and
// verifiers. Its data is the explicit data given by the application, or what its URI selects (a
// node-set for same-document URIs, octets otherwise), passed through its transforms; a node-set
// left at the end is canonicalized (Canonical XML without comments) before it is digested.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.AlgorithmFactory;
import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ReferenceImpl implements SignerReference, VerifierReference {

  private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

  protected Element referenceDOMElem_;
  protected Attr idAttr_;
  protected boolean addedToContainer_;
  protected UriResolverParameters uriResolverParameters_;
  protected DigestAlgorithm digestAlgorithm_;
  protected List transforms_ = new ArrayList();
  protected Element transformsDOMElem_;
  protected InputStream explicitData_;
  protected boolean explicitDataIsDigestInput_;

  /** The DigestValue read from a verified reference. */
  protected byte[] digestValue_;

  protected ReferenceImpl(Element referenceDOMElem, UriResolverParameters uriResolverParameters,
      boolean signingInit) throws ReferenceException {
    referenceDOMElem_ = referenceDOMElem;
    uriResolverParameters_ = uriResolverParameters;
    if (signingInit) {
      return;
    }
    try {
      idAttr_ = referenceDOMElem.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
      AlgorithmFactory factory = AlgorithmFactory.createFactory();
      transformsDOMElem_ = DOMUtils.getChildElementByTagNameNS(referenceDOMElem, DSIG, "Transforms", 1);
      for (int i = 1; transformsDOMElem_ != null; i++) {
        Element transformElem = DOMUtils.getChildElementByTagNameNS(transformsDOMElem_, DSIG, "Transform", i);
        if (transformElem == null) {
          break;
        }
        Transform transform = factory.createTransform(new URI(algorithm(transformElem)));
        transform.setParameters(transformElem);
        transforms_.add(transform);
      }
      Element digestMethod = DOMUtils.getChildElementByTagNameNS(referenceDOMElem, DSIG, "DigestMethod", 1);
      digestAlgorithm_ = factory.createDigestAlgorithm(new URI(algorithm(digestMethod)));
      digestAlgorithm_.setParameters(digestMethod);
      Element digestValue = DOMUtils.getChildElementByTagNameNS(referenceDOMElem, DSIG, "DigestValue", 1);
      digestValue_ = Utils.base64Decode(digestValue.getTextContent().trim()
          .getBytes(IXSILConstants.JAVA_ENCODING_ISO88591_));
    } catch (Exception e) {
      throw new ReferenceException("Reference.01", e);
    }
  }

  private static String algorithm(Element e) {
    return e.getAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm");
  }

  private String attribute(String name) {
    Attr a = referenceDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, name);
    return a == null ? null : a.getValue();
  }

  public void setId(String id) {
    DOMUtils.setAttribute(referenceDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
    idAttr_ = id == null ? null
        : referenceDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
  }

  public String getId() {
    return idAttr_ == null ? null : idAttr_.getValue();
  }

  public void setURI(URI uri) {
    DOMUtils.setAttribute(referenceDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "URI",
        uri == null ? null : uri.toString());
  }

  public String getURI() {
    return attribute("URI");
  }

  public void setType(URI type) {
    DOMUtils.setAttribute(referenceDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Type",
        type == null ? null : type.toString());
  }

  public String getType() {
    return attribute("Type");
  }

  public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) throws ReferenceException {
    Utils.checkArgForNull(digestAlgorithm, "digestAlgorithm");
    try {
      Element method = digestAlgorithm.toElement(referenceDOMElem_.getOwnerDocument());
      Element old = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_, DSIG, "DigestMethod", 1);
      if (old != null) {
        referenceDOMElem_.replaceChild(method, old);
      } else {
        referenceDOMElem_.insertBefore(method,
            DOMUtils.getChildElementByTagNameNS(referenceDOMElem_, DSIG, "DigestValue", 1));
      }
      digestAlgorithm_ = digestAlgorithm;
    } catch (Exception e) {
      throw new ReferenceException("Reference.03", e);
    }
  }

  public DigestAlgorithm getDigestAlgorithm() {
    return digestAlgorithm_;
  }

  public void insertTransformAt(Transform transform, int index) throws ReferenceException {
    Utils.checkArgForNull(transform, "transform");
    if (index < 0 || index > transforms_.size()) {
      throw new ReferenceException("Reference.04", new java.lang.Object[] {Integer.valueOf(index)});
    }
    try {
      Document doc = referenceDOMElem_.getOwnerDocument();
      if (transformsDOMElem_ == null) {
        transformsDOMElem_ = doc.createElementNS(DSIG,
            IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Transforms");
        referenceDOMElem_.insertBefore(transformsDOMElem_, referenceDOMElem_.getFirstChild());
      }
      Element transformElem = transform.toElement(doc);
      transformsDOMElem_.insertBefore(transformElem,
          DOMUtils.getChildElementByTagNameNS(transformsDOMElem_, DSIG, "Transform", index + 1));
      transforms_.add(index, transform);
    } catch (Exception e) {
      throw new ReferenceException("Reference.05", e);
    }
  }

  public int getTransformsNumber() {
    return transforms_.size();
  }

  public void removeTransformAt(int index) throws ReferenceException {
    if (index < 0 || index >= transforms_.size()) {
      throw new ReferenceException("Reference.04", new java.lang.Object[] {Integer.valueOf(index)});
    }
    transformsDOMElem_.removeChild(DOMUtils.getChildElementByTagNameNS(transformsDOMElem_, DSIG, "Transform", index + 1));
    transforms_.remove(index);
    if (transforms_.isEmpty()) {
      referenceDOMElem_.removeChild(transformsDOMElem_);
      transformsDOMElem_ = null;
    }
  }

  public Transform[] getTransforms() {
    return transforms_.isEmpty() ? null : (Transform[]) transforms_.toArray(new Transform[0]);
  }

  public void setExplicitData(InputStream explicitData, boolean dataIsInDigestInputForm) {
    explicitData_ = explicitData;
    explicitDataIsDigestInput_ = dataIsInDigestInputForm;
  }

  public InputStream getExplicitData(boolean requireInputFormatInDigestInputForm) {
    return explicitDataIsDigestInput_ == requireInputFormatInDigestInputForm ? explicitData_ : null;
  }

  /** What the URI selects: a node-set for "" and "#...", the resource's octets otherwise. */
  protected java.lang.Object dereference() throws ReferenceException {
    String uri = getURI();
    if (uri == null) {
      throw new ReferenceException("Reference.02");
    }
    try {
      if (uri.length() == 0 || uri.startsWith("#")) {
        return uriResolverParameters_.internalRefResolver.resolve(new URI(uri), referenceDOMElem_.getOwnerDocument());
      }
      return uriResolverParameters_.externalRefResolver.resolve(new URI(uri));
    } catch (ReferenceException e) {
      throw e;
    } catch (Exception e) {
      throw new ReferenceException("Reference.06", e);
    }
  }

  public java.lang.Object processTransforms(int transformNumber) throws ReferenceException {
    java.lang.Object data;
    if (explicitData_ != null) {
      if (explicitDataIsDigestInput_) {
        return explicitData_;
      }
      data = explicitData_;
    } else {
      data = dereference();
    }
    int i = 0;
    try {
      for (; i < transformNumber && i < transforms_.size(); i++) {
        Transform transform = (Transform) transforms_.get(i);
        if (data instanceof NodeList) {
          transform.setInput((NodeList) data, uriResolverParameters_.baseUri);
        } else {
          transform.setInput((InputStream) data, uriResolverParameters_.baseUri);
        }
        data = transform.transform();
        if (data instanceof Document) {
          data = uriResolverParameters_.internalRefResolver.resolve(new URI("#xpointer(/)"), (Document) data);
        }
      }
      return data;
    } catch (Exception e) {
      throw new ReferenceException("Reference.07", new java.lang.Object[] {Integer.valueOf(i + 1)}, e);
    }
  }

  /** The digest over the transformed data. */
  protected byte[] digest() throws ReferenceException {
    if (digestAlgorithm_ == null) {
      throw new ReferenceException("Reference.08");
    }
    try {
      java.lang.Object data = processTransforms(transforms_.size());
      if (data instanceof NodeList) {
        TransformImplCanonicalXML c14n = new TransformImplCanonicalXML();
        c14n.setInput((NodeList) data, uriResolverParameters_.baseUri);
        data = c14n.transform();
      }
      digestAlgorithm_.setInput((InputStream) data);
      return digestAlgorithm_.digest();
    } catch (ReferenceException e) {
      throw e;
    } catch (Exception e) {
      throw new ReferenceException("Reference.09", e);
    }
  }

  /** Computes the digest and writes it as DigestValue. */
  protected void computeDigest() throws ReferenceException {
    byte[] digest = digest();
    try {
      Document doc = referenceDOMElem_.getOwnerDocument();
      Element value = doc.createElementNS(DSIG, IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "DigestValue");
      value.appendChild(doc.createTextNode(new String(Utils.base64Encode(digest), IXSILConstants.JAVA_ENCODING_ISO88591_)));
      Element old = DOMUtils.getChildElementByTagNameNS(referenceDOMElem_, DSIG, "DigestValue", 1);
      if (old != null) {
        referenceDOMElem_.replaceChild(value, old);
      } else {
        referenceDOMElem_.appendChild(value);
      }
      digestValue_ = digest;
    } catch (Exception e) {
      throw new ReferenceException("Reference.09", e);
    }
  }

  public boolean verifyDigest() throws ReferenceException {
    return MessageDigest.isEqual(digest(), digestValue_);
  }

  public boolean refersToManifest() {
    return (DSIG + "Manifest").equals(getType());
  }

  public boolean refersToObject() {
    return (DSIG + "Object").equals(getType());
  }

  public boolean refersToSignatureProperties() {
    return (DSIG + "SignatureProperties").equals(getType());
  }

  public boolean refersToSignatureProperty() {
    return (DSIG + "SignatureProperty").equals(getType());
  }

  /** The same-document element the URI names by Id. */
  protected Element referencedElement() throws ReferenceException {
    String uri = getURI();
    Element e = uri == null || !uri.startsWith("#") ? null
        : DOMUtils.getElementById(referenceDOMElem_.getOwnerDocument(), uri.substring(1));
    if (e == null) {
      throw new ReferenceException("Reference.11", new java.lang.Object[] {uri});
    }
    return e;
  }

  public VerifierManifest dereferenceManifest() throws ReferenceException {
    try {
      return new ManifestImpl(referencedElement(), uriResolverParameters_, false);
    } catch (ReferenceException e) {
      throw e;
    } catch (Exception e) {
      throw new ReferenceException("Reference.12", e);
    }
  }

  public Object dereferenceObject() throws ReferenceException {
    Element e = referencedElement();
    return new Object(e, e.getOwnerDocument());
  }

  public VerifierSignatureProperties dereferenceSignatureProperties() throws ReferenceException {
    Element e = referencedElement();
    return new SignatureProperties(e, e.getOwnerDocument());
  }

  public SignatureProperty dereferenceSignatureProperty() throws ReferenceException {
    Element e = referencedElement();
    return new SignatureProperty(e, e.getOwnerDocument());
  }
}
