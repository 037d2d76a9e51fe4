package iaik.ixsil.keyinfo;

import iaik.ixsil.core.URIResolverParameters;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.KeyProviderException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.Utils;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This implementations produces content
 * for build keyValue elements and read content from incoming KeyValue elements.
 * It allows verification only for DSA or RSA sigatures because this
 * is the type of keys that the
 * XMLSignature/KeyInfo/KeyValue allows.
 */
public class KeyProviderImplKeyValue implements KeyProviderInterface {


	///////////////////////////////////////////////////////////////////////////
	// data members
	///////////////////////////////////////////////////////////////////////////


	protected static final String RSA_JCA_ALGID_ = "RSA";
	protected static final String DSA_JCA_ALGID_ = "DSA";

	/**
	 * DOM document.
	 */
	protected Document signatureDOMDoc_;

	/**
	 * The key of this keyvalue.
	 */
	protected Key verifierKey_=null;


	///////////////////////////////////////////////////////////////////////////
	// construction
	///////////////////////////////////////////////////////////////////////////


	/**
	 * Constructor.
	 */
	public KeyProviderImplKeyValue(){}

	/**
	 * @param signatureDOMDoc The DOM document related to this signature instance.
	 * @exception java.lang.NullPointerException signatureDOMDoc is null.
	 */
	public KeyProviderImplKeyValue(Document signatureDOMDoc){

		Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
		signatureDOMDoc_= signatureDOMDoc;
	}


	///////////////////////////////////////////////////////////////////////////
	// methods
	///////////////////////////////////////////////////////////////////////////


	/**
	 * Returns the key set directly or read from a KeyValue element.
	 *
	 * @return The verifier key.
	 * @exception KeyProviderException No key is set.
	 */
	public Key getVerifierKey() throws KeyProviderException {

		if (verifierKey_==null){
			throw new KeyProviderException("KeyProvider.01");
		}

		return verifierKey_;
	}

	/**
	 * If the verifierKey is not null then returns a subelement
	 * array that contains the DSA/RSAKeyValue subelement (def. by XMLSignature).
	 *
	 * @returns An array of new child elements of the KeyInfo element or
	 * an empty array if the verifierKey is not set.
	 */
	public Element[] getKeyInfoSubelements() throws KeyProviderException {

		if (signatureDOMDoc_==null){
			throw new KeyProviderException("KeyProvider.12");
		}

		if (verifierKey_!=null){

			// creates a top KeyValue element with corresponding namespace prefix

			Element keyValueEl = signatureDOMDoc_.createElementNS(
				"http://www.w3.org/2000/09/xmldsig#",
				IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "KeyValue");

			// depending on whether verifierKey_ is an RSA or a DSA key, different
			// subelements with Base64 encoded contents are added

			if (verifierKey_ instanceof RSAPublicKey){

				BigInteger publicExponent = ((RSAPublicKey) verifierKey_).getPublicExponent();
				BigInteger modulus = ((RSAPublicKey) verifierKey_).getModulus();

				Element rsa = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "RSAKeyValue");

				Element modulusEl = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Modulus");
				modulusEl.appendChild(
					signatureDOMDoc_.createTextNode(
					bigInteger2Base64(modulus)));
				rsa.appendChild(modulusEl);

				Element pubExpEl = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Exponent");
				pubExpEl.appendChild(
					signatureDOMDoc_.createTextNode(
					bigInteger2Base64(publicExponent)));
				rsa.appendChild(pubExpEl);

				keyValueEl.appendChild(rsa);

			} else if (verifierKey_ instanceof DSAPublicKey){

				BigInteger p =((DSAPublicKey) verifierKey_).getParams().getP();
				BigInteger q =((DSAPublicKey) verifierKey_).getParams().getQ();
				BigInteger g =((DSAPublicKey) verifierKey_).getParams().getG();
				BigInteger y =((DSAPublicKey) verifierKey_).getY();

				Element dsa = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "DSAKeyValue");
			    
				Element pEl = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "P");
				pEl.appendChild(
					signatureDOMDoc_.createTextNode(
					bigInteger2Base64(p)));
				dsa.appendChild(pEl);

				Element qEl = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Q");
				qEl.appendChild(
					signatureDOMDoc_.createTextNode(
					bigInteger2Base64(q)));
				dsa.appendChild(qEl);

				Element gEl = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "G");
				gEl.appendChild(
					signatureDOMDoc_.createTextNode(
					bigInteger2Base64(g)));
				dsa.appendChild(gEl);

				Element yEl = signatureDOMDoc_.createElementNS(
					"http://www.w3.org/2000/09/xmldsig#",
					IXSILInit.getInitProperty("namespacePrefix.XMLSignature") + "Y");
				yEl.appendChild(
					signatureDOMDoc_.createTextNode(
					bigInteger2Base64(y)));
				dsa.appendChild(yEl);

				keyValueEl.appendChild(dsa);
			} else {

				throw new IXSILRuntimeException("IXSILRuntime.01");
			}

			// create the array

			Element[] keyRef = new Element[1];
			keyRef[0] = keyValueEl;
			return keyRef;

		} else return  new Element[0]; // returns an empty array
	}

	/**
	 * Not used by this provider.
	 *
	 * @param arg the parameters.
	 */
	public void setURIResolverParameters(URIResolverParameters arg){}

	/**
	 * Configures itself using the information of the incoming
	 * KeyValue element. This key value subelement must be
	 * either a RSA or DSA content subelement from the XMLSignature
	 * namespace. This also means that only RSA or DSA keys are allowed.
	 *
	 * @param keyValueSubelements the KeyValue elements.
	 */
	public void setKeyInfoSubelements(Element[] keyValueSubelements)
		throws KeyProviderException {

		Utils.checkArgForNull(keyValueSubelements, "keyValueSubelements");
		Utils.checkArgForCondition("keyValueSubelements", keyValueSubelements.length<1);

		Element rsa = DOMUtils.getChildElementByTagNameNS(keyValueSubelements[0],
			"http://www.w3.org/2000/09/xmldsig#",
			"RSAKeyValue", 1);
		if (rsa !=null) {
			Element exp = getChildElement(rsa, "Exponent");
			byte[] expBytes=getBase64DecodedText(exp);
			BigInteger publicExponent = new BigInteger(1, expBytes);

			Element mod = getChildElement(rsa, "Modulus");
			byte[] modBytes=getBase64DecodedText(mod);
			BigInteger modulus = new BigInteger(1, modBytes);

			try {
				RSAPublicKeySpec ksp = new RSAPublicKeySpec(modulus, publicExponent);
				KeyFactory f = KeyFactory.getInstance(RSA_JCA_ALGID_, "Entrust");
				verifierKey_ = f.generatePublic(ksp);
			} catch (Exception e){
				throw new KeyProviderException("KeyProvider.16", e);
			}
		} else{
			Element dsa = DOMUtils.getChildElementByTagNameNS(keyValueSubelements[0],
				"http://www.w3.org/2000/09/xmldsig#",
				"DSAKeyValue", 1);
			if (dsa != null) {
				Element p = getChildElement(dsa, "P");
				byte[] pBytes=getBase64DecodedText(p);
				BigInteger pInt = new BigInteger(1, pBytes);

				Element q = getChildElement(dsa, "Q");
				byte[] qBytes=getBase64DecodedText(q);
				BigInteger qInt = new BigInteger(1, qBytes);

				Element g = getChildElement(dsa, "G");
				byte[] gBytes=getBase64DecodedText(g);
				BigInteger gInt = new BigInteger(1, gBytes);

				Element y = getChildElement(dsa, "Y");
				byte[] yBytes=getBase64DecodedText(y);
				BigInteger publicKey = new BigInteger(1, yBytes);

				try {
					DSAPublicKeySpec ksp = new DSAPublicKeySpec(publicKey, pInt, qInt, gInt);
					KeyFactory f = KeyFactory.getInstance(DSA_JCA_ALGID_, "Entrust");
					verifierKey_ = f.generatePublic(ksp);
				}catch (Exception e){
					throw new KeyProviderException("KeyProvider.16", e);
				}
			}
		}
	}

	/**
	 * Sets and internally memorize the key in this provider. This key
	 * can later then easily be returned when the KeyManager calls
	 * the getVerifierKey method. This key may be an RSA or DSA public key.
	 * Null is not allowed.
	 *
	 * @param key the RSA or DSA key.
	 */
	public void setVerifierKey(Key key){

		Utils.checkArgForCondition("verifierKey",
			!(key instanceof RSAPublicKey || key instanceof DSAPublicKey));
		verifierKey_=key;
	}


	///////////////////////////////////////////////////////////////////////////
	// protected methods
	/////////////////////////////////////////////////////////////////////////


	/**
	 * Performs the BASE64 encoding for this integer.
	 */
	protected String bigInteger2Base64(BigInteger bigPositiveInt){

		Utils.checkArgForCondition("bigPositiveInt",
			bigPositiveInt.signum()!=1);
		byte[] bigIntBytes = bigPositiveInt.toByteArray();
		if (bigIntBytes[0]==0){
			byte[] cut = new byte[bigIntBytes.length-1];
			System.arraycopy(bigIntBytes, 1, cut, 0, bigIntBytes.length-1);
			bigIntBytes = cut;
		}
		try {
			return new String(Utils.base64Encode(bigIntBytes),
				IXSILConstants.JAVA_ENCODING_ISO88591_);
		}catch (Exception e){
			throw new IXSILRuntimeException("IXSILRuntime.01");
		}
	}

	/**
	 * Looks for the element with the tag name from the
	 * XMLSignature namespace and the given tagName in the elem child.
	 *
	 * @return The element or throws an exception.
	 */
	protected Element getChildElement(Element elem, String tagName)
		throws KeyProviderException {

		Element newEl = DOMUtils.getChildElementByTagNameNS(elem,
			"http://www.w3.org/2000/09/xmldsig#",
			tagName, 1);
		if (newEl == null){
			Object[] params={tagName, elem.getNodeName()};
			throw new KeyProviderException(
				"KeyProvider.02", params);
		}
		return newEl;
	}

	/**
	 * Extracts the base64 encoded text content. Has one text node otherwise
	 * this method throws and exception.
	 */
	protected byte[] getBase64DecodedText(Element elem)
		throws KeyProviderException {

		// gets the first child node

		Node textNode = elem.getFirstChild();
		if (textNode!=null && textNode.getNodeType()==Node.TEXT_NODE){
			try {
				return Utils.base64Decode(
					textNode.getNodeValue().getBytes(
					IXSILConstants.JAVA_ENCODING_ISO88591_));
			}catch (Exception e){
				Object[] params={elem.getNodeName()};
				throw new KeyProviderException(
					"KeyProvider.04", params);
			}
		}else {
			Object[] params={elem.getNodeName()};
			throw new KeyProviderException(
				"KeyProvider.03", params);
		}
	}
}
