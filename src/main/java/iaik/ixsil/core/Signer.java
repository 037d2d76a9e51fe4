package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.ManifestException;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.SignerException;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An object allowing to sign an XML document with XML Digital Signatures, 
 * e.g., <i>enveloped</i>, <i>enveloping</i>, <i>detached</i> signatures.
 * 
 */
public class Signer
	extends SignatureHandler {

//              Attributes
//------------------------------------------------------------------------------

	/** The position of the signature related to the DOM document of the <i>SignatureHandler</i>. 
	    There will be the signature element created and inserted at 
	    this position (only for <i>enveloped</i> signatures). */
	protected Position signaturePosition_;

	/** The signature being created using the <i>Signer</i>'s <i>SignatureHandler</i>. */
	protected SignerSignature signature_;





//         Constructors
//------------------------------------------------------------------------------
// Public
//------------------------------------------------------------------------------

	/** 
	  * Creates a <i>Signer</i> all of whose state variables have the default values. 
	  * The signature element is the root element of a new, empty signature document.
	  *
	  * @param 	dataXMLStreamBaseURI The URI from which the <i>dataXMLStream</i> is obtained, 
	  * to serve as a Base URI in the processing of Relative URIs.
	  *
	  * @exception 	SignatureHandlerException If the empty signature document cannot be created.
	  */
	public Signer(URI dataXMLStreamBaseURI)	
		throws SignatureHandlerException
	{
		super(dataXMLStreamBaseURI);

		// true marks this handler as one that creates signatures; Verifier sets false.
		useCase_ = true;
		// Create root element of an empty signature document
		try{
			// The Signature element becomes the root of the empty document provided by the
			// superclass. No position applies, so signaturePosition_ is null.
			Element signatureElement = 
				signatureDocOM_.
					createElementNS("http://www.w3.org/2000/09/xmldsig#",
							IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
							"Signature");
			String xmlsigPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
			// the signature element becomes the root element of the
			// empty signature document

			signatureElement.setAttributeNS("http://www.w3.org/2000/xmlns/",
				("".equals(xmlsigPrefix) ? "xmlns" : 

				"xmlns:" + 
				xmlsigPrefix.substring(0, xmlsigPrefix.length() - 1)), 

				"http://www.w3.org/2000/09/xmldsig#");	

			signatureDocOM_.appendChild(signatureElement);
				
			signaturePosition_ = null;
			signature_ = new SignatureImpl(signatureElement, 
				uriResolverParameters_, useCase_);
		}catch(Exception e){
			throw new SignerException("Signer.01", e);
		}
	}  // public Signer(URI dataXMLStreamBaseURI)	

	
	
	
	/** 
	  * Creates a <i>Signer</i> whose state variables are obtained from
	  * the document, which contains signature, and from the signature position parameter.
	  * 
	  * @param 	signatureDocOM 	    The document that will contain the signature.
	  * @param 	signatureDocBaseURI The URI from which the <i>signatureDocOM</i> is obtained, 
	  * 	to serve as a Base URI in the processing of Relative URIs.
	  * @param 	signaturePosition   The position of the signature related to the input document, where 
	  * 	the signature element will be created and inserted (only for <i>enveloped</i> signatures). 
	  *
	  * @exception 	SignatureHandlerException If the signature cannot be created.
	  */
	public Signer(Document signatureDocOM, URI signatureDocBaseURI, 
			Position signaturePosition)	
		throws SignatureHandlerException
	{
		super(signatureDocOM, signatureDocBaseURI);
		// super() must come first, so a null position is rejected only after the superclass has
		// taken the document.
		Utils.checkArgForNull(signaturePosition, "signaturePosition");
			
		useCase_ = true;

		// Places an empty Signature element at the given position in signatureDocOM_ and builds
		// signature_ on it.
		insertSignature(signaturePosition);
	}  // public Signer(Document signatureDocOM, URI signatureDocBaseURI, 
	   //		Position signaturePosition)	
	   
		/** 
	  * Creates a <i>Signer</i> whose state variables are obtained from
	  * the XML Stream, which contains signature, and from the signature position parameter.
	  * 
	  * @param 	signatureXMLStream  The stream of document containing signature.
	  * @param 	signatureXMLStreamBaseURI The URI from which the <i>signatureDocOMStream</i> is obtained, 
	  * to serve as a Base URI in the processing of Relative URIs.
	  * @param 	signaturePosition 	The position of the signature related to the input document, where 
	  * 	the signature element will be created and inserted (only for <i>enveloped</i> signatures). 
	  *
	  * @exception 	SignatureHandlerException If the signature cannot be created.
	  */
	public Signer(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI,
			Position signaturePosition)	
		throws SignatureHandlerException
	{
		this(signatureXMLStream, signatureXMLStreamBaseURI, 
			signaturePosition, null, null);
	}  // public Signer(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI,
	   //		Position signaturePosition)
	   
	/** 
	  * Creates a <i>Signer</i> whose state variables are obtained from
	  * the XML Stream, which contains the signature, and from the signature position parameter.
	  * The signature document is schema validated according to the parameters.
	  * 
	  * @param 	signatureXMLStream  		The stream of document containing signature
	  * @param 	signatureXMLStreamBaseURI   The URI from which the <i>signatureXMLStream</i> is obtained, 
	  * 	to serve as a Base URI in the processing of Relative URIs.
	  * @param 	signaturePosition   The position of the signature related to the input document, where 
	  * the signature element will be created and inserted (only for <i>enveloped</i> signatures). 
	  * @param 	schemaLocation      The value of the <i>xsi:schemaLocation</i> attribute 
          *     (<i>null</i> if it is not to be set)
	  * @param 	noNamespaceSchemaLocation  The value of the <i>xsi:noNamespaceSchemaLocation</i> 
          *    attribute (<i>null</i> if it is not to be set)
	  *
	  * @exception 	SignatureHandlerException If the signature document is not valid 
	  * 		wrt. the specified schema or the signature cannot be created.
	  */
	public Signer(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI,
		Position signaturePosition, String schemaLocation, String noNamespaceSchemaLocation)	
		throws SignatureHandlerException
	{
		super(signatureXMLStream, signatureXMLStreamBaseURI, schemaLocation, 
				noNamespaceSchemaLocation);
		Utils.checkArgForNull(signaturePosition, "signaturePosition");
			
		useCase_ = true;

		insertSignature(signaturePosition);
	}  // public Signer(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI,
	   //		Position signaturePosition, String schemaLocation, String noNamespaceSchemaLocation)	
				
				
					
					
	
//            Public methods
//------------------------------------------------------------------------------
	
	/**
	 * Creates an empty <i>SignerManifest</i> object and sets the default state variables.
	 *
	 * @return 	An empty <i>SignerManifest</i> object.
	 */
	public SignerManifest createManifest()
	{
		try{
			// create empty Manifest Element
			Element manifestE = signatureDocOM_.
				createElementNS("http://www.w3.org/2000/09/xmldsig#",
						IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
						"Manifest");
			// createElementNS leaves the Manifest element unattached here.
			return new ManifestImpl(manifestE, uriResolverParameters_, true);
		}catch(ManifestException e){
			// ManifestException is rethrown unchecked, so the method declares no checked
			// exception.
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
	}  // public SignerManifest createManifest()			




	/**
	 * Creates an empty <i>SignatureProperties</i> object and sets the default state variables.
	 *
	 * @return 	An empty <i>SignatureProperties</i> object
	 */
	public SignatureProperties createSignatureProperties()
	{
		return new SignatureProperties(signatureDocOM_, null);
	}  // public SignatureProperties createSignatureProperties()		


	
	

	/**
	  * Gets the signature created by the <i>Signer</i> for the input document data.
	  *
	  * @return The <i>Signer</i>'s signature.
	  */
	public SignerSignature getSignature()
	{
		return signature_;
	} 	


	
	
 	/**
	  * Return a DOM tree of the resulting signature.
	  * 
	  * @return a DOM tree of the resulting signature.
	  */
	public Document toDocument()
	{
		// Returns the field itself, so later changes made through the signature show up in this
		// document.
		return signatureDocOM_;
	}  // public Document toDocument()

	
	
	
	
//         Protected methods
//------------------------------------------------------------------------------
	
	// Inserts the signature Element <i>signature_</i> with the
	// default state values and encapsulates it within the 
	// signature document using the <i>signaturePosition</i> parameter.
	protected void insertSignature(Position signaturePosition) 
		throws SignatureHandlerException
	{
		// Evaluates the position's XPath with the document element as context, then inserts a new
		// empty Signature element among the container's child nodes. The offset counts all child
		// nodes, text and comments included, and ranges from 0 to the child count. With 3 child
		// nodes, 0 inserts first, 3 appends, and 4 or -1 give Signer.02.
		try{
			signaturePosition_ = signaturePosition;
			XPathUtilsInterface xpathUtils = 
				XPathUtilsInterface.getInstance();
			xpathUtils.setupContext(
				signaturePosition.containerXPathExpr_,
				signatureDocOM_.getDocumentElement(),
				signaturePosition.containerXPathPrefixes_, 
				null);
			// A null or non-element selection fails here or below and ends as Signer.03.
			Element containerElem = (Element)xpathUtils.selectElement(signatureDocOM_.getDocumentElement());
				
			// create empty ds:Signature Element
			Element signatureE = 
				signatureDocOM_.
					createElementNS("http://www.w3.org/2000/09/xmldsig#",
						IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + 
						"Signature");
			String xmlsigPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
			signatureE.setAttributeNS("http://www.w3.org/2000/xmlns/",
				("".equals(xmlsigPrefix) ? "xmlns" : 

				"xmlns:" + 
				xmlsigPrefix.substring(0, xmlsigPrefix.length() - 1)), 

				"http://www.w3.org/2000/09/xmldsig#");	
			
			NodeList nodes = containerElem.getChildNodes();
			if((signaturePosition.containerOffset_ < 0) || 
				(signaturePosition.containerOffset_ > nodes.getLength())){

				java.lang.Object [] msgParams = {signaturePosition.containerXPathExpr_, 
					new Integer(signaturePosition.containerOffset_)};
				throw new SignerException("Signer.02", msgParams);
			}
			// finally append or insert the signature to the document in the right position
			if (signaturePosition.containerOffset_ < nodes.getLength()) {
				containerElem.insertBefore(signatureE, nodes.
					item(signaturePosition.containerOffset_));
			}
			else{
				containerElem.appendChild(signatureE);
			}
			signature_ = new SignatureImpl(signatureE, uriResolverParameters_,
				useCase_);
			
		}catch(Exception e){
			// Signer.02 from the range check passes through unwrapped; every other failure becomes
			// Signer.03.
			if (e instanceof SignerException) {
				throw (SignerException)e;
			}
			throw new SignerException("Signer.03", e);
		}
	} // protected void insertSignature(Position signaturePosition) 

}
