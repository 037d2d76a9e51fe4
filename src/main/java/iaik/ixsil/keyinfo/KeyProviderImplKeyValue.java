package iaik.ixsil.keyinfo;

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
 * Implementation of the DSIG KeyInfo KeyValue element in IXSIL.
 */
public class KeyProviderImplKeyValue implements KeyProviderInterface {

  /**
   * JCA algorithm names passed to KeyFactory.getInstance when rebuilding a key from XML.
   */
  protected static final String DSA_JCA_ALGID_ = "DSA";
  protected static final String RSA_JCA_ALGID_ = "RSA";

  /**
   * To be used as verifier key.
   */
  protected Key verifierKey_;

  /**
   * The signature document.
   */
  protected Document signatureDOMDoc_;

  /**
   * Constructor.
   */
  public KeyProviderImplKeyValue() {
  }

  /**
   * Signer Constructor.
   * 
   * @param signatureDOMDoc
   *         Signature Document
   */
  public KeyProviderImplKeyValue(Document signatureDOMDoc) {
    // Only this constructor sets the document that getKeyInfoSubelements needs to create elements.
    // After the no-argument constructor that method throws KeyProvider.12.
    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    signatureDOMDoc_ = signatureDOMDoc;
  }

  /**
   * Returns the verifier key.
   *
   * @return Key
   * @throws KeyProviderException
   */
  public Key getVerifierKey() throws KeyProviderException {
    // Throws instead of returning null when no key has been set or parsed.
    if (verifierKey_ == null) {
      throw new KeyProviderException("KeyProvider.01");
    } else {
      return verifierKey_;
    }
  }

  /**
   * Returns array of DOM subelements inside the KeyValue element in the
   * KeyInfo element according to the DSIG xmldsig schema.
   * If no KeyValue given, zero-length array is returned.
   *
   * @return DOM subelements 
   * @throws KeyProviderException
   */
  public Element[] getKeyInfoSubelements()
      throws KeyProviderException {

    if (signatureDOMDoc_ == null) {
      throw new KeyProviderException("KeyProvider.12");
    }

    // Without a key the result is an empty array, not an exception.
    if (verifierKey_ != null) {

      // KeyValue element

      Element keyValueElem = signatureDOMDoc_.createElementNS(
          "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty
            ("namespacePrefix.XMLSignature") + "KeyValue");

      // Children follow the XML-DSig RSAKeyValue order: Modulus, then Exponent.
      if (verifierKey_ instanceof RSAPublicKey) {

        // exponent and modulus

        BigInteger bigInteger_e
            = ((RSAPublicKey) verifierKey_).getPublicExponent();
        BigInteger bigInteger_m = ((RSAPublicKey) verifierKey_).getModulus();

        
        Element rsaKeyValueElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "RSAKeyValue");

        // Modulus
        
        Element ModulusElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "Modulus");

        ModulusElem.appendChild(signatureDOMDoc_.createTextNode(
            bigInteger2Base64(bigInteger_m)));
        rsaKeyValueElem.appendChild(ModulusElem);
        
        // Exponent
        
        Element ExponentElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "Exponent");

        ExponentElem.appendChild(signatureDOMDoc_.createTextNode(
            bigInteger2Base64(bigInteger_e)));
        rsaKeyValueElem.appendChild(ExponentElem);

        keyValueElem.appendChild(rsaKeyValueElem);

      } else if (verifierKey_ instanceof DSAPublicKey) {

        // Children follow the XML-DSig DSAKeyValue order: P, Q, G, Y.
        BigInteger bigInteger_p 
            = ((DSAPublicKey) verifierKey_).getParams().getP();
        BigInteger bigInteger_q 
            = ((DSAPublicKey) verifierKey_).getParams().getQ();
        BigInteger bigInteger_g 
            = ((DSAPublicKey) verifierKey_).getParams().getG();
        BigInteger bigInteger_y = ((DSAPublicKey) verifierKey_).getY();

        // DSAKeyValue element

        Element dsaKeyValueElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "DSAKeyValue");

        // P
        
        Element PElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "P");

        PElem.appendChild(signatureDOMDoc_.createTextNode(
            bigInteger2Base64(bigInteger_p)));
        dsaKeyValueElem.appendChild(PElem);

        // Q
        
        Element QElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "Q");

        QElem.appendChild(signatureDOMDoc_.createTextNode(
            bigInteger2Base64(bigInteger_q)));
        dsaKeyValueElem.appendChild(QElem);

        // G
        
        Element GElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "G");

        GElem.appendChild(signatureDOMDoc_.createTextNode(
            bigInteger2Base64(bigInteger_g)));
        dsaKeyValueElem.appendChild(GElem);

        // Y
        
        Element YElem = signatureDOMDoc_.createElementNS(
            "http://www.w3.org/2000/09/xmldsig#",
            IXSILInit.getInitProperty
              ("namespacePrefix.XMLSignature") + "Y");

        YElem.appendChild(signatureDOMDoc_.createTextNode(
            bigInteger2Base64(bigInteger_y)));
        dsaKeyValueElem.appendChild(YElem);

        keyValueElem.appendChild(dsaKeyValueElem);

      } else {
        // logical error
        throw new IXSILRuntimeException("IXSILRuntime.01");
      }

      Element[] result = new Element[1];
      result[0] = keyValueElem;

      return result;

    } else {

      // no verifier key available
      return new Element[0];
    }
  }

  /**
   * Sets the verifier key using key information as provided
   * by the DSIG xmldsig schema inside the KeyValue element.
   *
   * @param keyValueSubElements
   *          DOM Elements contained within the KeyValue element
   * @throws KeyProviderException
   */
  public void setKeyInfoSubelements(Element[] keyValueSubElements)
      throws KeyProviderException {

    // The array must be non-null and non-empty. Only its first element is examined, and its
    // RSAKeyValue or DSAKeyValue child is looked up.
    Utils.checkArgForNull(keyValueSubElements, "keyValueSubelements");
    Utils.checkArgForCondition(
        "keyValueSubelements", keyValueSubElements.length < 1);
    
    Element keyValueElem = 
        DOMUtils.getChildElementByTagNameNS(
            keyValueSubElements[0],
            "http://www.w3.org/2000/09/xmldsig#",
            "RSAKeyValue", 1);
    
    if (keyValueElem != null) {

      // RSAKeyValue

      Element exponentElem = getChildElement(keyValueElem, "Exponent");
      byte[] rawBits = getBase64DecodedText(exponentElem);
      // Signum 1 reads the bytes as an unsigned big-endian number, so {0x80} gives 128, not -128.
      BigInteger bigInteger_e = new BigInteger(1, rawBits);

      Element modulusElem = getChildElement(keyValueElem, "Modulus");
      rawBits = getBase64DecodedText(modulusElem);
      BigInteger bigInteger_m = new BigInteger(1, rawBits);

      
      try {
        RSAPublicKeySpec rsaKeySpec
            = new RSAPublicKeySpec(bigInteger_m, bigInteger_e);

        // Any KeyFactory failure surfaces as KeyProvider.16 with the cause attached.
        verifierKey_
            = KeyFactory.getInstance(
              RSA_JCA_ALGID_, "Entrust")
              .generatePublic(rsaKeySpec);

      } catch (Exception e) {

        throw new KeyProviderException("KeyProvider.16", e);
      }

    } else {

      // DSAKeyValue

      keyValueElem = 
          DOMUtils.getChildElementByTagNameNS(
              keyValueSubElements[0],
              "http://www.w3.org/2000/09/xmldsig#",
              "DSAKeyValue", 1);
      
      // When neither RSAKeyValue nor DSAKeyValue is present, the method returns and verifierKey_
      // keeps its earlier value.
      if (keyValueElem != null) {

        // P

        Element PElem = getChildElement(keyValueElem, "P");
        byte[] rawBits = getBase64DecodedText(PElem);
        BigInteger bigInteger_p = new BigInteger(1, rawBits);

        // Q

        Element QElem = getChildElement(keyValueElem, "Q");
        rawBits = getBase64DecodedText(QElem);
        BigInteger bigInteger_q = new BigInteger(1, rawBits);

        // G

        Element GElem = getChildElement(keyValueElem, "G");
        rawBits = getBase64DecodedText(GElem);
        BigInteger bigInteger_g = new BigInteger(1, rawBits);

        // Y

        Element YElem = getChildElement(keyValueElem, "Y");
        rawBits = getBase64DecodedText(YElem);
        BigInteger bigInteger_y = new BigInteger(1, rawBits);

        try {
          DSAPublicKeySpec dsaKeySpec 
              = new DSAPublicKeySpec(bigInteger_y, bigInteger_p, 
                  bigInteger_q, bigInteger_g);

          verifierKey_ 
              = KeyFactory.getInstance(
                  DSA_JCA_ALGID_, "Entrust").
                generatePublic(dsaKeySpec);

        } catch (Exception e) {
          
          throw new KeyProviderException("KeyProvider.16", e);
        }
      }

      // may be DSAKeyValue missing..
    }
  }

  /**
   * Sets the verifier key that will be returned by
   * getVerifierKey().
   *
   * @param verifierKey key to be used for verification
   */
  public void setVerifierKey(Key verifierKey) {
    // Only RSA or DSA public keys pass, matching the two branches of getKeyInfoSubelements. Null
    // fails too, because instanceof is false for null.
    Utils.checkArgForCondition("verifierKey", (!(verifierKey 
        instanceof RSAPublicKey) && !(verifierKey instanceof DSAPublicKey)));
    verifierKey_ = verifierKey;
  }

  /**
   * Returns a Base64Encoded String from a positive BigInteger.
   *
   * @param bigPositiveInt positive BigInteger
   * @return String
   * @throws IXSILRuntimeException
   */
  protected String bigInteger2Base64(BigInteger bigPositiveInt) {

    // Only strictly positive values are accepted; zero and negatives are rejected.
    Utils.checkArgForCondition("bigPositiveInt" , bigPositiveInt.signum() 
        != 1);

    // toByteArray is two's complement, so a positive value whose top bit is set gets a leading
    // sign byte: 128 gives {0x00, 0x80}.
    byte[] rawBytes = bigPositiveInt.toByteArray();

    // remove first byte, if zero
    if (rawBytes[0] == 0) {

      // Drops that sign byte, turning {0x00, 0x80} into {0x80}. For a positive value a leading
      // zero can only be this sign byte.
      byte[] shorter = new byte[rawBytes.length - 1];
      
      System.arraycopy(rawBytes, 1, shorter, 0, rawBytes.length - 1);
      rawBytes = shorter;
    }

    try {
      // Base64 output is ASCII, so ISO-8859-1 maps each byte to one character.
      return new String(Utils.base64Encode(rawBytes),
          IXSILConstants.JAVA_ENCODING_ISO88591_);

    } catch (Exception e) {
      // logical error
      throw new IXSILRuntimeException("IXSILRuntime.01");
    }
  }

  /**
   * Returns the first child element with the given name in the
   * XML-DSig namespace.
   *
   * @param parent parent from which the child element is to be searched
   * @param childElem name of child element
   * @return Element
   * @throws KeyProviderException
   */
  protected Element getChildElement(Element parent, String childElem)
      throws KeyProviderException {

    // get child nodes

    Element result = DOMUtils.getChildElementByTagNameNS(
        parent, 
        "http://www.w3.org/2000/09/xmldsig#", childElem, 1);

    // A missing child is reported as KeyProvider.02 with the child name and the parent's node
    // name.
    if (result == null) {
      // bail out
      throw new KeyProviderException(
          "KeyProvider.02", 
          new Object[]{ childElem, parent.getNodeName() });
    }

    return result;
  }

  /**
   * Returns the base64 decoded content of the first child text node.
   *
   * @param elem Element node containing at least 1 TextNode
   * @return byte[]
   * @throws KeyProviderException
   */
  protected byte[] getBase64DecodedText(Element elem)
      throws KeyProviderException {

    // Only the first child is decoded, and it must be a text node. A comment or element in that
    // place gives KeyProvider.03.
    Node child = elem.getFirstChild();

    if ((child == null) || (child.getNodeType() != Node.TEXT_NODE)) {
      // missing TextNode(!)
      throw new KeyProviderException("KeyProvider.03", 
          new Object[]{ elem.getNodeName() });
    }

    try {
      // Any decoding failure is reported as KeyProvider.04 with the element name, without the
      // cause.
      return Utils.base64Decode(
          child.getNodeValue().getBytes(
              IXSILConstants.JAVA_ENCODING_ISO88591_));

    } catch (Exception e) {
      // invalid base64 content
      throw new KeyProviderException(
          "KeyProvider.04", new Object[] { elem.getNodeName() });
    }
  }
}
