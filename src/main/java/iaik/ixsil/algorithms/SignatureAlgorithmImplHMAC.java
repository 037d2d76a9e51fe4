package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;

import javax.crypto.Mac;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Implements the XML signature algorithm <code>hmac-sha1</code>.
 * Via the <code>security provider</code> mechanism this class is configured
 * to utilize an <code>IAIKJCE HMAC signature algorithm implementation</code>
 * instance.
 */
public class SignatureAlgorithmImplHMAC extends SignatureAlgorithm {

  // length in bits of the message authentication code
  protected int outputLength_;

  // HMAC secret key
  protected Key secretKey_;

  // JCA algorithm ID of <code>HMAC/SHA</code>
  protected final static String HMAC_SHA1_JCA_ALGID_ = "HMAC/SHA";

  // the URI of the <code>HMAC-SHA1</code> signature algorithm
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#hmac-sha1";

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verifierKeyUnknown()
   */
  public boolean verifierKeyUnknown() {
    return secretKey_ == null;
  }

  /**
   * Sets the specified key to be the verifier key for this signature
   * algorithm.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setVerifierKey(Key)
   */
  public void setVerifierKey(Key verifierKey) {

    Utils.checkArgForNull(verifierKey, "verifierKey");
    secretKey_ = verifierKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setSignerKey(PrivateKey)
   */
  public void setSignerKey(PrivateKey signerKey) throws AlgorithmException {
    setSignerKey( (Key) signerKey);
  }

  /**
   * Sets the specified key to be the signature key for this signature
   * algorithm.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setSignerKey(PrivateKey)
   */
  public void setSignerKey(Key signerKey) {

    Utils.checkArgForNull(signerKey, "signerKey");
    secretKey_ = signerKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verify(InputStream)
   */
  public boolean verify(InputStream inputStream) throws AlgorithmException {

    Utils.checkArgForNull(inputStream, "signature");

    try {
      return MessageDigest.isEqual(Utils.readFromInputStream(sign()),
                           Utils.readFromInputStream(inputStream));
    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.09", ex);
    }
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#sign()
   */
  public InputStream sign() throws AlgorithmException {

    if (secretKey_ == null) { // we have no secret key
      throw new AlgorithmException("Algorithm.06");
    } else if (input_ == null) { // we have not input stream to sign
      throw new AlgorithmException("Algorithm.07");
    }

    try {

      Mac hmac;
      byte[] hmacOutput;

      hmac = Mac.getInstance(HMAC_SHA1_JCA_ALGID_, "IAIK");

      hmac.init(secretKey_);
      hmacOutput = hmac.doFinal(Utils.readFromInputStream(input_));

      // Shorten output octets according to the length specified in
      // <code>HMACOutputLength</code> bits.
      return new ByteArrayInputStream(hmacOutput, 0, (outputLength_ / 8));

    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.08", ex);
    }
  }

  /**
   * @see Algorithm#toElement(Document)
   */
  public Element toElement(Document signatureDOMDoc) throws AlgorithmException {

    Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

    if (uri_ == null) {
      throw new AlgorithmException("Algorithm.20");
    }

    Element retElem = null;
    retElem = signatureDOMDoc.createElementNS
      ("http://www.w3.org/2000/09/xmldsig#",
       IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
       "SignatureMethod");

    retElem.setAttributeNS
      (IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
       "Algorithm", uri_.toString());

    // check if we have to include the <code>HMACOutputLength</code> element
    if (outputLength_ != 160) { // we don't have the default value of 160

      Node outputLengthNode = signatureDOMDoc.createElementNS
        ("http://www.w3.org/2000/09/xmldsig#",
         IXSILInit.getInitProperty("namespacePrefix.XMLSignature") +
         "HMACOutputLength");

      Node text = signatureDOMDoc.createTextNode
        (Integer.toString(outputLength_));

      outputLengthNode.appendChild(text);
      retElem.appendChild(outputLengthNode);
    }

    return retElem;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setOutputLength(int)
   */
  public void setOutputLength(int length) throws AlgorithmException {

    if ( (length <= 0) || (length > 160) || (length % 8 != 0)) {
      throw new AlgorithmException("Algorithm.04");
    }
    outputLength_ = length;
  }

  /**
   * Accepts the <code>HMACOutputLength</code> element initialized with
   * the value that specifies the MAC size.
   *
   * @see iaik.ixsil.algorithms.Algorithm#setParameters(Element)
   */
  public void setParameters(Element algData) throws AlgorithmException {

    Utils.checkArgForNull(algData, "algorithmElement");

    try {

      Node outputLength;
      Node outputLengthText;
      int outputLengthNum;

      outputLength = DOMUtils.getChildElementByTagNameNS
        (algData, "http://www.w3.org/2000/09/xmldsig#",
         "HMACOutputLength", 1);

      if (outputLength == null) { // no sub-element <code>HMACOutputLength</code>
        return;
      }

      outputLengthText = (Text) outputLength.getFirstChild();

      if (outputLengthText == null) { // no length value specified
        throw new AlgorithmException("Algorithm.03");
      }

      outputLengthNum = (new Integer(outputLengthText.getNodeValue().trim())).
        intValue();

      // the output length must not be less than 80 bits or half the hash
      // output length, whichever is greater
      if ( (outputLengthNum % 8 != 0) || (outputLengthNum > 160) ||
          (outputLengthNum < Math.max(80, 160 / 2))) {
        throw new AlgorithmException("Algorithm.04");
      }
      outputLength_ = outputLengthNum;

    } catch (Exception ex) {

      if (ex instanceof AlgorithmException) {
        throw (AlgorithmException) ex;
      } else {
        throw new AlgorithmException("Algorithm.05", ex);
      }
    }
  }

  /**
   * Constructor that initializes the internal parts of an
   * <code>SignatureAlgorithm</code> instance.
   * <p>
   * Especially the length in bits of the message authentication code is
   * set up to the default value of <code>160</code> bits.</p>
   */
  public SignatureAlgorithmImplHMAC() {
    // set algorithm object's URI
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriEx) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
    }

    outputLength_ = 160;
  }
}
