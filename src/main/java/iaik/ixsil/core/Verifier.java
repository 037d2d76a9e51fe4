package iaik.ixsil.core;

import com.solrator.toolkit.User;
import com.solrator.toolkit.xencrypt.core.TransformImplDecryption;
import com.solrator.toolkit.xencrypt.init.XMLEInit;

import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.SignatureHandlerException;
import iaik.ixsil.exceptions.VerifierException;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.io.InputStream;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Class operating on the XML Signature enabeled document, i.e.,
 * the XML document containing a signature, according to the selection
 * mechanism values deployed by an application scenario, and verifying the signature
 * contents.
 */
public class Verifier
	extends SignatureHandler
{

//              Attributes
//------------------------------------------------------------------------------

	/** The signature selector XPath 1.0 expression value used for all information
            related to the document, from which this <i>Verifier</i> is created. */
	protected String signatureSelectorXPath_;

  	/** The signature from the produced verifier document to be verified by this class. */
  	protected SignatureImpl signature_;

//          Constructors
//------------------------------------------------------------------------------
// Public
//------------------------------------------------------------------------------

 	/**
 	  * Creates a <i>Verifier</i> all of whose state variables come from
 	  * the XML document object model, which contains signature, and 
 	  * can be determined by evaluating the selection XPath 1.0 expression
 	  * <i>signatureSelectorXPath</i>. 
 	  * 
 	  * @param 	signatureDocOM The XML document object model of the signature to
 	  * 		a document that will be verified.
      * @param 	signatureDocBaseURI The URI from which the <i>signatureDocOM</i> is obtained, 
	  *			to serve as a Base URI in the processing of Relative URIs.
 	  * @param 	signatureSelectorXPath The XPath 1.0 expression
 	  * 		that selects the <i>Signature</i> element from the document tree root element.
 	  * @param 	signatureSelectorXPathPrefixes The list of namespace prefixes used
 	  * 		in the XPath 1.0 selection expression.
 	  *
 	  * @exception 	SignatureHandlerException If the signature cannot
 	  * 		match the selection criteria of the <i>XPathUtilsInterface</i>.
 	  */
	public Verifier(Document signatureDocOM, URI signatureDocBaseURI, 
			String signatureSelectorXPath, String signatureSelectorXPathPrefixes)
		throws SignatureHandlerException
	{
		super(signatureDocOM, signatureDocBaseURI);
		Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");

		// false marks this handler as verifying; Signer uses true.
		useCase_ = false;
		initialize(signatureSelectorXPath, signatureSelectorXPathPrefixes,
			null, null);
	}  // public Verifier(Document signatureDocOM, URI signatureDocBaseURI, 
	   //		String signatureSelectorXPath, String signatureSelectorXPathPrefixes)





 	/**
 	  * Creates a <i>Verifier</i> all of whose state variables come from
 	  * the input XML stream, which contains signature, and 
 	  * can be determined by evaluating the selection XPath 1.0 expression
 	  * <i>signatureSelectorXPath</i>. 
 	  * 
 	  * @param 	signatureXMLStream The stream of XML document containing 
 	  * 		a Signature element to a document that will be verified.
      * @param 	signatureXMLStreamBaseURI The URI from which the <i>signatureXMLStream</i> is obtained, 
	  *			to serve as a Base URI in the processing of Relative URIs.
 	  * @param 	signatureSelectorXPath The XPath 1.0 expression
 	  * 		that selects the <i>Signature</i> element from the document tree root element.
 	  * @param 	signatureSelectorXPathPrefixes The list of namespace prefixes used
 	  * 		in the XPath 1.0 selection expression.
 	  *
 	  * @exception 	SignatureHandlerException If the signature cannot
 	  * 		match the selection criteria of the <i>XPathUtilsInterface</i>.
 	  */
	public Verifier(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI, 
			String signatureSelectorXPath, String signatureSelectorXPathPrefixes)
		throws SignatureHandlerException
	{
		this(signatureXMLStream, signatureXMLStreamBaseURI, signatureSelectorXPath, 
			signatureSelectorXPathPrefixes, null, null);
			
	}  // public Verifier(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI, 
	   //		String signatureSelectorXPath, String signatureSelectorXPathPrefixes)






 	/**
 	  * Creates a <i>Verifier</i> all of whose state variables come from
 	  * the input XML stream, which contains signature, and 
 	  * can be determined by evaluating the selection XPath 1.0 expression
 	  * <i>signatureSelectorXPath</i>. 
      * The signature document is schema validated according to the parameters.
 	  * 
 	  * @param 	signatureXMLStream The stream of XML document containing 
 	  * 		a Signature element to a document that will be verified.
      * @param 	signatureXMLStreamBaseURI The URI from which the <i>signatureXMLStream</i> is obtained, 
	  *			to serve as a Base URI in the processing of Relative URIs.
 	  * @param 	signatureSelectorXPath The XPath 1.0 expression
 	  * 		that selects the <i>Signature</i> element from the document tree root element.
 	  * @param 	signatureSelectorXPathPrefixes The list of namespace prefixes used
 	  * 		in the XPath 1.0 selection expression.
 	  * @param 	schemaLocation The value of the <i>xsi:schemaLocation</i> attribute 
     *     	 (<i>null</i> if it is not to be set).
 	  * @param 	noNamespaceSchemaLocation The value of the <i>xsi:noNamespaceSchemaLocation</i> 
     *     attribute (<i>null</i> if it is not to be set).
 	  *
      * @exception 	SignatureHandlerException If the signature cannot
      * 		match the selection criteria of the <i>XPathUtilsInterface</i>
      * 		or if the signature document is not valid wrt. the specified schema.		
 	  */
	public Verifier(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI, 
			String signatureSelectorXPath, String signatureSelectorXPathPrefixes,
				String schemaLocation, String noNamespaceSchemaLocation)
		throws SignatureHandlerException
	{
		super(signatureXMLStream, signatureXMLStreamBaseURI, schemaLocation, noNamespaceSchemaLocation);
			
		useCase_ = false;
		// super() must come first, so a null XPath is rejected only after the stream has already
		// been parsed.
		Utils.checkArgForNull(signatureSelectorXPath, "signatureSelectorXPath");

		initialize(signatureSelectorXPath, signatureSelectorXPathPrefixes,
			schemaLocation, noNamespaceSchemaLocation);
	}  // 	public Verifier(InputStream signatureXMLStream, URI signatureXMLStreamBaseURI, 
		   //			String signatureSelectorXPath, String signatureSelectorXPathPrefixes,
		   //				String schemaLocation, String noNamespaceSchemaLocation)
					



//            Public methods
//------------------------------------------------------------------------------

 	/**
 	  * Returns the signature belonging to the document to be verified, i.e., 
 	  * the <i>SignatureImpl</i> object created from the DOM representation of the signature.  
 	  * 
      * @return The corresponding signature to the document to be verified.
      */
	public VerifierSignature getSignature()
	{
		// initialize() sets this field, and a constructor that returns normally has always done
		// so.
		return signature_;
	}  // public VerifierSignature getSignature()

 	/**
 	  * Returns the document to be verified.  
 	  * 
      * @return The document to be verified.
      */
	public Document getDocument() { 
		return signatureDocOM_; 
        }






	/**
	 * Hands the initializer to every decryption transform in every reference. Other transforms,
	 * and references without transforms, are skipped.
	 */
	public void setXMLEinitializer(XMLEInit init){
		
		VerifierReference[] refs = signature_.getVerifierSignedInfo().getVerifierReferences();
		for(int i = 0; i < refs.length; i++){
			Transform[] trfs = refs[i].getTransforms();
			if(trfs == null){
				continue;
			}
			for(int j = 0; j < trfs.length; j++){
				if(trfs[j] instanceof TransformImplDecryption){
					((TransformImplDecryption)trfs[j]).setInitializer(init);
				}
			}

		}
	}



	/**
	 * Same walk as setXMLEinitializer(), giving the user to each decryption transform.
	 */
	public void setUser(User user){
		VerifierReference[] refs = signature_.getVerifierSignedInfo().getVerifierReferences();
		for(int i = 0; i < refs.length; i++){
			Transform[] trfs = refs[i].getTransforms();
			if(trfs == null)
			{
				continue;
			}
			for(int j = 0; j < trfs.length; j++){
				if(trfs[j] instanceof TransformImplDecryption){
					((TransformImplDecryption)trfs[j]).setUser(user);
				}
			}
		}		
	}


	/**
	 * Returns the recipient DNs, gathered across all decryption transforms, that no supplied user
	 * covers. A user covers a DN when its encryption certificate's subject DN string equals it
	 * exactly. Users whose certificate cannot be read are skipped. The result is empty when there
	 * are no decryption transforms or every DN is covered.
	 */
	public Vector getRequiredUsers(){
		Vector requiredUsersDN = new Vector();
		Vector userDNs = new Vector();
		
		VerifierReference[] refs = signature_.getVerifierSignedInfo().getVerifierReferences();
		for(int i = 0; i < refs.length; i++){
			Transform[] trfs = refs[i].getTransforms();
			if(trfs != null){

				for(int j = 0; j < trfs.length; j++){
					if(trfs[j] instanceof TransformImplDecryption){
						TransformImplDecryption trf = (TransformImplDecryption)trfs[j];
						Vector dns = trf.getRecipients();
						Vector users = trf.getUsers();
						// Recipients are later read as Strings and users as User objects.
						requiredUsersDN.addAll(dns);
						userDNs.addAll(users);
					}

				}
			}

		}

		Vector finalRequiredDNs = new Vector(); 
		//now List of DNs which are in requiredUsers but not userDNs
		for(int i = 0; i < requiredUsersDN.size(); i++){
			String requiredDN = (String)requiredUsersDN.elementAt(i);
			boolean found = false;
			for(int j = 0; j < userDNs.size(); j++){
				User user = (User)userDNs.elementAt(j);
				try{
					String subjectDN = user.getEncryptionCertificate().getSubjectDN().toString();	
					if(subjectDN.equals(requiredDN)){
						found = true;
						break;
					}
				}catch(Exception e){}
			}
			if(!found){
				finalRequiredDNs.addElement(requiredDN);
			}
		}
		//remove duplicates
		for(int i = 0; i < finalRequiredDNs.size(); i++){
			// j advances only when nothing was removed, since a removal shifts the next element
			// into slot j. Example: [A, B, A, A] becomes [A, B], keeping first occurrences in
			// order.
			for(int j = i + 1; j < finalRequiredDNs.size();){
				String dn1 = (String)finalRequiredDNs.elementAt(i);
				String dn2 = (String)finalRequiredDNs.elementAt(j);
				if(dn1.equals(dn2)){
					finalRequiredDNs.removeElementAt(j);
				}else{
					j++;
				}
			}	 
		}
		return finalRequiredDNs;
	}

//           Protected methods
//------------------------------------------------------------------------------

    protected void initialize(String signatureSelectorXPath, 
    	String signatureSelectorXPathPrefixes,
    		String schemaLocation, String noNamespaceSchemaLocation)
    	throws SignatureHandlerException
    {
		// Selects the Signature element using the document element as XPath context. Anything not
		// named Signature in the XML Signature namespace is rejected with Verifier.01.
		try{
			// first resolve the signature position according to the selection criteria
			XPathUtilsInterface xpathUtils = XPathUtilsInterface.getInstance();

			xpathUtils.setupContext(signatureSelectorXPath, signatureDocOM_.getDocumentElement(),
				signatureSelectorXPathPrefixes, null);
			Element signatureElem = (Element)xpathUtils.selectElement(signatureDocOM_.getDocumentElement());

			if (!DOMUtils.checkExpandedElementName(signatureElem,
					"http://www.w3.org/2000/09/xmldsig#", "Signature")) {

				java.lang.Object [] msgParams = {signatureElem.getTagName()};
				throw new VerifierException("Verifier.01", msgParams);
			}
			
			// When validated_ is false, the element returned by schemaValidateSignatureElement
			// replaces the selected one in the document, and the signature is built from it.
			// Otherwise the selected element is used as is.
			Element signatureElemIgnorable = DOMUtils.schemaValidateSignatureElement(
					signatureElem, schemaLocation, noNamespaceSchemaLocation);

			if(!validated_){
				DOMUtils.replaceSignatureElement(signatureElem, signatureElemIgnorable);	
				signatureElem = signatureElemIgnorable;	
			}

			signature_ = new SignatureImpl(signatureElem, uriResolverParameters_,
				useCase_);
		}catch(Exception e){
			// Verifier.01 passes through. Any other failure, including a selection that is not an
			// Element, becomes Verifier.02.
			if (e instanceof VerifierException) {
				throw (VerifierException)e;
			}
			throw new VerifierException("Verifier.02", e);
		}
    }   // protected void initialize(String signatureSelectorXPath, 
    	//	String signatureSelectorXPathPrefixes,
    	//		String schemaLocation, String noNamespaceSchemaLocation)
}
