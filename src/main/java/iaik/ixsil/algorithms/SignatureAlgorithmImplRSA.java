package iaik.ixsil.algorithms;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILIllegalArgumentException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the XML signature algorithm <code>rsa-sha1</code>.
 * Via the <code>security provider</code> mechanism this class is configured
 * to utilize the <code>EntrustJCE RSA signature algorithm implementation</code>
 * instance.
 */
public class SignatureAlgorithmImplRSA extends SignatureAlgorithm {

  // RSA public key
  protected RSAPublicKey publicKey_;

  // RSA private key
  protected PrivateKey privateKey_;

  // JCA algorithm ID of the <code>RSA</code> signature algorithm
  protected final static String RSA_JCA_ALGID_ = "SHA/RSA";

  // the URI of the <code>RSA</code> signature algorithm
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verifierKeyUnknown()
   */
  public boolean verifierKeyUnknown() {
    return publicKey_ == null;
  }

  /**
   * Checks if the specified key is a <code>RSAPublicKey</code>. If this is the
   * case the key is set to be the verifier key for this signature algorithm.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setVerifierKey(Key)
   */
  public void setVerifierKey(Key verifierKey) throws AlgorithmException {

    Utils.checkArgForNull(verifierKey, "verifierKey");
    if (!(verifierKey instanceof RSAPublicKey)) {
      throw new AlgorithmException("Algorithm.35");
    }
    publicKey_ = (RSAPublicKey) verifierKey;
  }

  /**
   * Sets the specified <code>RSAPrivateKey</code> to be the signer
   * key for this signature algorithm.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setSignerKey(PrivateKey)
   */
  public void setSignerKey(RSAPrivateKey signerKey) {

    Utils.checkArgForNull(signerKey, "signerKey");
    privateKey_ = (PrivateKey) signerKey;
  }

  /**
   * Checks if the specified key is a <code>ConfinedKey</code> or a
   * <code>RSAPrivateKey</code>. If this it the case the key is set to be the
   * signer key for this signture algorithm.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setSignerKey(PrivateKey)
   */
  public void setSignerKey(PrivateKey signerKey) throws AlgorithmException {

    if (signerKey == null) {
      throw new IXSILIllegalArgumentException(
        "IXSILIllegalArgument.01",
        new Object[] {"signerKey"});
    }

    boolean isConfinedKey = (signerKey instanceof ConfinedPrivateKey);

    if (!(isConfinedKey || (signerKey instanceof RSAPrivateKey))) {
      throw new AlgorithmException("Algorithm.104");
    }

    if (isConfinedKey) {
      if (signerKey.getAlgorithm().equals("DSA") ) { // Confined <code>DSA</code> key
        throw new AlgorithmException("Algorithm.100");
      } else if (!(signerKey.getAlgorithm().equals("RSA")) ) { // Confined unknown key
        throw new AlgorithmException("Algorithm.35");
      }
    }

    privateKey_ = signerKey;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verify(InputStream)
   */
  public boolean verify(InputStream inputStream) throws AlgorithmException {

    Utils.checkArgForNull(inputStream, "signature");

    if (publicKey_ == null) { // we have no verifier key
      throw new AlgorithmException("Algorithm.18");
    } else if (input_ == null) { // we have no input to verify against
      throw new AlgorithmException("Algorithm.16");
    }

    try {

      // JCA signature object
      Signature rsaSig;

      rsaSig = Signature.getInstance(RSA_JCA_ALGID_, "Entrust");
      rsaSig.initVerify(publicKey_);
      rsaSig.update(Utils.readFromInputStream(input_));

      // verify signature
      return rsaSig.verify(Utils.readFromInputStream(inputStream));

    } catch (Exception ex) {
      if (ex instanceof AlgorithmException) {
        throw (AlgorithmException) ex;
      } else {
        throw new AlgorithmException("Algorithm.19", ex);
      }
    }
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#sign()
   */
  public InputStream sign() throws AlgorithmException {

    if (privateKey_ == null) { // we have not signature key
      throw new AlgorithmException("Algorithm.15");
    } else if (input_ == null) { // we have nothing to sign
      throw new AlgorithmException("Algorithm.16");
    }

    try {

      // JCA signature object
      Signature rsaSig;

      rsaSig = Signature.getInstance(RSA_JCA_ALGID_, "Entrust");
      rsaSig.initSign(privateKey_);
      rsaSig.update(Utils.readFromInputStream(input_));

      return new ByteArrayInputStream(rsaSig.sign());

    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.17", ex);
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

    return retElem;
  }

  /**
   * Constructor that initializes the internal parts of the
   * <code>SignatureAlgorithm</code> implementation object.
   */
  public SignatureAlgorithmImplRSA() {
    // set algorithm object's URI
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriEx) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
    }
  }
}
