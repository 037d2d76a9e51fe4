package iaik.ixsil.core;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.IXSILException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Implements the XML Signature <code>Manifest</code> element.<br>
 * Both verifying and signing of the manifest are supported; in the signing
 * use case the manifest can be filled by <em>adding Reference objects</em>
 * using {@link SignerManifest#addReference}.
 */
class SignatureManifest
		implements VerifierManifest, SignerManifest {

	/**
	 * Supplies the use case and the namespace-declaration state shared with the enclosing
	 * signature.
	 */
	protected SignatureHandler
			signatureHandler_;

	/**
   * The internal DOM presentation of the Manifest element.
   */
	protected Element
			manifestDOMElem_;

	/**
	 * Null when the manifest has no Id attribute.
	 */
	protected Attr
			idAttr_;

	/**
	 * Holds the DOM elements of added references that carry an Id. It is created only in the
	 * signing use case, so it stays null when verifying.
	 */
	protected Set
			referenceElemsWithID_;

	/**
	 * Once true, setId, addReference and removeReference leave the manifest unchanged.
	 */
	protected boolean
			addedToContainer_;

	/**
   * The references grouped by the manifest.
   */
	protected List
			references_;

	protected URIResolverParameters uriResolverParameters_;

	/**
	 * Creates a manifest according to the use case of the signature handler.
	 * In the verifying use case the <code>Reference</code> children of the
	 * passed-in element are read.
	 *
	 * @param manifestDOMElem_ The actual
	 * <code>org.w3c.dom.Element</code> representing the Manifest element.
	 * @param signatureHandler_ The signature handler creating the manifest.
	 * @exception ManifestException When an exceptional condition while working
	 * on the element (e.g. retrieving content) happens.
	 */

	protected SignatureManifest(Element manifestDOMElem_,
			SignatureHandler signatureHandler_)
			throws ManifestException
	{

		this.signatureHandler_ = signatureHandler_;

		// signing use case
		if (this.signatureHandler_.useCase_) {
			this.manifestDOMElem_ =
					manifestDOMElem_;

			this.idAttr_ = null;

			this.references_ = new ArrayList();
			this.referenceElemsWithID_ = new HashSet();

			this.addedToContainer_ = false;
		}
		// verifying use case
		else {
			this.manifestDOMElem_ =
					manifestDOMElem_;
			this.idAttr_ = this.manifestDOMElem_.getAttributeNodeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");

			this.references_ = new ArrayList();

			// Child indexes are 1-based and i is post-incremented. The first lookup uses index 1
			// and leaves i at 2, so a null result while i equals 2 means the manifest has no
			// Reference child at all.
			int i = 1;
			Element refDOMElem_ = null;
			try {
				do {
					refDOMElem_ = DOMUtils.getChildElementByTagNameNS(this.manifestDOMElem_, "http://www.w3.org/2000/09/xmldsig#", "Reference", i++);
					if (refDOMElem_ != null) {
						Reference ref = new Reference(refDOMElem_, this.signatureHandler_);
						if (ref.getURI() == null) {
							java.lang.Object[] params = { new Integer(i-1)};
							throw new ManifestException("Manifest.01");
						}
						this.references_.add(ref);
					}
					else if (i==2) {
						throw new ManifestException("Manifest.02");
					}
				} while (refDOMElem_!=null);
			}
			catch (Exception ex) {
				throw new ManifestException("Manifest.03", ex);
			}
		}
	} // SignatureManifest

	// access methods

	/**
	 * See {@link VerifierManifest#setId VerifierManifest}.
	 */

	public void setId(String id) {
		if (this.addedToContainer_) {
			return;
		}

		DOMUtils.setAttribute(this.manifestDOMElem_, IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "", "Id", id);
		this.idAttr_ = (id == null ?
										null :
										this.manifestDOMElem_.getAttributeNodeNS(IXSILConstants.
										NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id")
										);
	}



	/**
	 * See {@link VerifierManifest#getId VerifierManifest}.
	 */

	public String getId() {
		return (this.idAttr_ == null ?
				null :
			this.idAttr_.getValue());
	}



	/**
	 * See {@link VerifierManifest#getVerifierReferences
	 * VerifierManifest}.
	 */

	public VerifierReference[] getVerifierReferences() {
		// Returns null rather than an empty array when the manifest holds no references.
		if (this.references_.size() == 0) {
			return null;
		}

		VerifierReference[] references;

		references = new VerifierReference[this.references_.size()];
		for (int i = 0; i < this.references_.size(); i++) {
			references[i] = (VerifierReference) this.references_.get(i);
		}

		return references;

	}

	/**
	 * See {@link SignerManifest#getSignerReferences
	 * SignerManifest}.
	 */

	public SignerReference[] getSignerReferences() {
		Reference[] result;
		java.lang.Object[] references;

		references = this.references_.toArray();
		if (references == null) {
			return null;
		}

		result = new Reference[references.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (Reference)references[i];
		}

		return result;
	}

	/**
	 * See {@link SignerManifest#createReference SignerManifest}.
	 */

	public SignerReference createReference() {
		try {
			Element refDOMElem_;
			refDOMElem_ = this.manifestDOMElem_.getOwnerDocument().createElementNS(
					"http://www.w3.org/2000/09/xmldsig#", IXSILInit.getInitProperty(
					 "namespacePrefix.XMLSignature") + "Reference")
											;
			return new Reference(refDOMElem_, this.signatureHandler_);
		}
		catch (IXSILException ex) {
			throw new IXSILRuntimeException("IXSILRuntime.01", ex);
		}

	}



	/**
	 * See {@link SignerManifest#addReference SignerManifest}.
	 */

	public SignerReference addReference(SignerReference signerReference)
			throws ManifestException {
		Utils.checkArgForNull(signerReference, "signerReference");

		Reference reference = (Reference) signerReference;

		// Returns null without change if this manifest or the reference is already placed in a
		// container, so one reference is not appended twice.
		if (this.addedToContainer_) {
			return null;
		}

		if (reference.addedToContainer_) {
			return null;
		}

		if (reference.getURI() == null) {
			throw new ManifestException("Manifest.04");
		}

		// Id-bearing references are remembered so removeReference can drop them again.
		if (reference.getId() != null) {
			this.referenceElemsWithID_.add(reference.transInstrDOMElem_);
		}
		reference.addedToContainer_ = true;

		this.manifestDOMElem_.appendChild(reference.transInstrDOMElem_);

		this.references_.add(reference);

		return reference;
	} // addReference



	/**
	 * See {@link SignerManifest#computeDigestValues
	 * SignerManifest}.
	 */

	public void computeDigestValues()
			throws ManifestException {
		// Declared outside the try so the catch can report the 1-based position of the reference
		// being processed. A failure on the third reference gives 3.
		int i = 0;
		try {

			Reference[] refs;
			Reference ref;
			URI u;
			boolean addNSDecls = false;

			refs = (Reference[])this.getSignerReferences();
			// This pass only decides whether any reference points into the same document through
			// an empty or fragment-only URI. The first such reference is enough.
			for (i = 0; i < refs.length; i++) {
				ref = refs[i];

				String uri = ref.getURI();
				if (uri == null) {
					u = null;
				} else
				{
					u = new URI(uri);
				}

				if (u != null) {
					if (u.isEmpty() || u.isReference()) {
						addNSDecls=true;
						break;
					}
				}
			} // for

			// Namespace declarations are distributed at most once per signature handler, and
			// always before any digest is computed. A non-null addedNSDecls_ marks that it is
			// done.
			if (addNSDecls && this.signatureHandler_.addedNSDecls_ == null) {
				this.signatureHandler_.addedNSDecls_ = (Transform.
						distributeNSDeclarations(this.manifestDOMElem_, true));
			}

			for (i = 0; i < refs.length; i++) {
				refs[i].computeDigest();
			}

			return;
		}
		catch (Exception ex) {
			java.lang.Object[] messageArgs = {
					new Integer(i + 1)};
			throw new ManifestException("Manifest.05", messageArgs, ex);
		}
	} // computeDigestValues



	/**
	 * See {@link SignerManifest#removeReference SignerManifest}.
	 */

	public SignerReference removeReference(SignerReference signerReference) {
		Utils.checkArgForNull(signerReference, "signerReference");

		Reference reference = (Reference) signerReference;

		if (this.addedToContainer_) {
			return null;
		}

		// Only references held by this manifest are removed; any other yields null.
		if (!this.references_.contains(reference)) {
			return null;
		}

		if (reference.getId() != null) {
			this.referenceElemsWithID_.remove(reference.transInstrDOMElem_);
		}
		reference.addedToContainer_ = false;

		this.manifestDOMElem_.removeChild(reference.transInstrDOMElem_);
		this.references_.remove(reference);
		return reference;
	} // removeReference



	/**
	 * Returns a deep copy of the <code>org.w3c.dom.Element</code>
	 * representing this manifest object.
	 *
	 * @return The copied <code>org.w3c.dom.Element</code> object.
	 */

	public Element toElement() {
		// Changes to the returned copy do not affect this manifest.
		return (Element)this.manifestDOMElem_.cloneNode(true);
	}

}
