package iaik.ixsil.keyinfo;

import iaik.ixsil.core.UriResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.KeyManagerException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.security.Key;
import java.text.DecimalFormat;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of KeyManagerInterface that can be plugged into signature and
 * verification object. It is configured through a XMLSignature/KeyInfo
 * element which it expects as DOM element.
 * In KeyInfo it looks for the known subelements that are listed in the
 * key manager init properties (see getSubelementName).
 * For every these subelement there is an implementation of the
 * KeyProviderInterface which is used to configure itself or to create
 * subelements.
 */
public class KeyManagerImpl implements VerifierKeyManager, SignerKeyManager {


	///////////////////////////////////////////////////////////////////////////
	// data members
	///////////////////////////////////////////////////////////////////////////


	/**
	 * The ID attribute to associate with the KeyInfo element in the resulting
	 * signature.
	 */
	protected String id_;

	/**
	 * DOM document.
	 */
	protected Document signatureDOMDoc_;

	/**
	 * These are parsed from the incoming or to be sent to the KeyInfo element subelements.
	 */
	protected Vector keyProviders_;

	/**
	 * URI resolution mechanisms, set as parameters
	 */
	protected UriResolverParameters uRIResolverParameters_;


	///////////////////////////////////////////////////////////////////////////
	// variable members
	///////////////////////////////////////////////////////////////////////////


	/**
	 * Points to the KeyProvider object that provided the last returned verifier key.
	 */
	private KeyProviderInterface currentKeyProvider = null;


	///////////////////////////////////////////////////////////////////////////
	// constructors
	///////////////////////////////////////////////////////////////////////////


	/**
	 * Constructor of KeyManagerImpl.
	 */
	public KeyManagerImpl() {

		keyProviders_ = new Vector();
	}

	/**
	 * @param signatureDOMDoc The DOM document related to this signature
	 * instance.
	 *
	 * @exception java.lang.NullPointerException signatureDOMDoc is null.
	 */
	public KeyManagerImpl(Document signatureDOMDoc) {

		this();
		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

		signatureDOMDoc_ = signatureDOMDoc;
	}


	///////////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////////


	/**
	 * @param id The ID attribute to associate with the KeyInfo element in the
	 * resulting signature, or null to omit the ID attribute.
	 */
	public void setId(String id) {

		id_ = id;
	}

	/**
	 * @return The ID attribute to associate with the KeyInfo element in the
	 * resulting signature, or null to omit the ID attribute.
	 */
	public String getId() {

		return id_;
	}

	/**
	 * This method is called after setKeyInfo to provide the
	 * VerifierKeyManager with a Key it can use to verify the check sum of a
	 * signature.
	 *
	 * @return A Key that can be used by the verification routine to verify
	 * the signature check sum.
	 *
	 * @exception KeyManagerException No key provider is installed or none
	 * of them can deliver a key.
	 */
	public Key getVerifierKey() throws KeyManagerException {

		if (keyProviders_.size() == 0){
			throw new KeyManagerException("KeyManager.03");
		}

		// loop through the provider list and return the first verifier key found

		for (int i=0; i<keyProviders_.size(); i++){
			try {
				KeyProviderInterface kpi = (KeyProviderInterface) keyProviders_.get(i);
				currentKeyProvider = kpi;
				return kpi.getVerifierKey();
			} catch (Exception e){
			}
		}

		throw new KeyManagerException("KeyManager.04");
	}

	/**
	 * Extracts the key info DOM element to be used for verification
	 * or building on the fly KeyInfo elements. This method is
	 * called by the signature creator, after the setKeyInfo has
	 * been called, to produce the KeyInfo element to be embedded
	 * into the outgoing signature.
	 *
	 * @return This KeyManager's KeyInfo element,
	 * or null if this KeyManager does not provide a KeyInfo element.
	 * @exception KeyManagerException General error when processing
	 */
	public Element getKeyInfo() throws KeyManagerException {

		// creates the KeyInfo element in the XMLSignature namespace.
		// The namespace prefix is taken from the init property
		// "namespacePrefix.XMLSignature".

		Element el=null;
		int i=0;
		try {

			el = signatureDOMDoc_.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
				+ "KeyInfo");

			// if an id attribute is set then sets this value

			if (id_!=null){
				el.setAttributeNS(
					IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
					"Id", id_);
			}

			// tells from each key provider to produce and return an array with
			// elements that can be attached as child elements to the
			// KeyInfo element

			for (i=0; i<keyProviders_.size(); i++){
				Element[] outSubeks=((KeyProviderInterface) keyProviders_.get(i)).getKeyInfoSubelements();
				for (int j=0; j<outSubeks.length; j++){
					el.appendChild(outSubeks[j]);
				}
			}

			// no subelements means no KeyInfo element

			if (el.getChildNodes().getLength()==0){
				el = null;
			}

		} catch (KeyProviderException kpe){
			Object[] params={new Integer(i+1)};
			throw new KeyManagerException("KeyManager.05", params, kpe);
		}

		return el;
	}

	/**
	 * Called when a signature with a KeyInfo element has been retrieved and has
	 * been to be verified.
	 *
	 * The configuration process loops through all the allowed subelements
	 * allowed in the KeyInfo element (this information is taken from the
	 * key manager init properties). If a subelement is found, then
	 * a corresponding KeyProviderInterface implementation is initialised by
	 * calling the setKeyInfoSubelements of that provider.
	 *
	 * @param keyInfoElement the KeyInfo element.
	 *
	 * @exception KeyManagerException General error when processing
	 * @exception java.lang.NullPointerException keyInfoElement is null.
	 */
	public void setKeyInfo(Element keyInfoElement)
		throws KeyManagerException {

		try {

			// extracts the ID attribute

			id_ = keyInfoElement.getAttributeNS(
				IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id");
			if ("".equals(id_)) id_ = null;

			// loop through all known KeyInfo subelement names.
			// collect subelements than configure the corresponding
			// KeyProviderInterface implementation and add the
			// new instance to the key provider list

			int subelNum = 1;
			while (true){

				// gets the subelement name from the init properties

				String subel = getSubelementName(subelNum++);
				if (subel==null) break;
				String subelPrefix=subel.substring(0, subel.lastIndexOf(':'));
				String subelLName=subel.substring(subel.lastIndexOf(':')+1);
				Element el = DOMUtils.getChildElementByTagNameNS(keyInfoElement,
					subelPrefix, subelLName, 1);
				if (el==null){
					continue;
				}

				// gets the key provider implementation class configured for
				// this subelement

				String providerId = IXSILInit.getKeyManagerProperty(subel);
				if (providerId==null){
					Object[] params={subel};
					throw new KeyManagerException(
						"KeyManager.01", params);
				}

				// if there is a implementation then first finds out if there are
				// more subelement with the same tag name in the KeyInfo element
				// than creates one implementation instance, configures it through
				// the setKeyInfoSubelements method and add the object to
				// the key provider list

				int num=2;
				Vector liste = new Vector();
				do {
					liste.add(el);
					el = DOMUtils.getChildElementByTagNameNS(keyInfoElement,
						subelPrefix, subelLName, num++);
				} while (el!=null);

				KeyProviderInterface keyProvider = (KeyProviderInterface)
					(IXSILInit.forName(providerId)).newInstance();
				Element[] subels = new Element[liste.size()];
				for (int i=0; i<liste.size(); i++) subels[i]=(Element) liste.get(i);
				keyProvider.setKeyInfoSubelements(subels);
				keyProviders_.add(keyProvider);
			}
		}catch (Exception e){
			if (e instanceof KeyManagerException){
				throw (KeyManagerException) e;
			}else {
				throw new KeyManagerException("KeyManager.02", e);
			}
		}
	}

	/**
	 * Adds a key provider to the liste.
	 *
	 * @param keyProvider the key provider.
	 *
	 * @exception java.lang.NullPointerException keyProvider
	 * is null.
	 */
	public void addKeyProvider(KeyProviderInterface keyProvider){

		Utils.checkArgForNull(keyProvider, "keyProvider");
		keyProviders_.add(keyProvider);
	}

	/**
	 * Removes a key provider from the liste if installed.
	 *
	 * @param keyProvider the key provider.
	 *
	 * @exception java.lang.NullPointerException keyProvider
	 * is null.
	 */
	public void removeKeyProvider(KeyProviderInterface keyProvider){

		Utils.checkArgForNull(keyProvider, "keyProvider");
		keyProviders_.remove(keyProvider);
	}

	/**
	 * @return the installed key providers, or null if none is installed.
	 */
	public KeyProviderInterface[] getKeyProviders(){

		if (keyProviders_.size()==0) return null;
		KeyProviderInterface[] providers = new KeyProviderInterface[keyProviders_.size()];
		for (int i=0; i<keyProviders_.size(); i++){
			providers[i]=(KeyProviderInterface) keyProviders_.get(i);
		}
		return providers;
	}

	/**
	 * Returns the key provider that was asked last by the
	 * getVerifierKey method. After a successful call this
	 * is the one that has created the verifier key object.
	 *
	 * @return Returns null if getVerifierKey has not
	 * yet been called.
	 */
	public KeyProviderInterface getKeyProvider(){

		return currentKeyProvider;
	}


	///////////////////////////////////////////////////////////////////////////
	// protected methods
	///////////////////////////////////////////////////////////////////////////


	/**
	 * Returns the subelement number n of the KeyInfo element in
	 * the following name format namespace_prefix:local_name.
	 */
	protected String getSubelementName(int n)
		throws InitException {

		DecimalFormat formatter = new DecimalFormat("00");

		String subelKey_="Subelement."+formatter.format(n);
		return IXSILInit.getKeyManagerProperty(subelKey_);
	}

	/**
	 * Sets the URIResolverParamaters; null sets default parameters.
	 *
	 * @param arg the parameters.
	 */
	public void setUriResolverParameters(UriResolverParameters arg){

		if (arg==null){
			try{
				uRIResolverParameters_=new UriResolverParameters(new URI("file:dummy"));
			} catch (URIException ue){
				throw new IXSILRuntimeException("IXSILRuntime.01", ue);
			}
		}else{
			uRIResolverParameters_=arg;
		}
	}
}
