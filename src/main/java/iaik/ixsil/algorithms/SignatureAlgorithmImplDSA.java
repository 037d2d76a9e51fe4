package iaik.ixsil.algorithms;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;

import iaik.asn1.ASN1;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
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
import java.math.BigInteger;
import java.security.Key;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implements the XML signature algorithm <code>dsa-sha1</code>.
 * Via the <code>security provider</code> mechanism this class is configured
 * to utilize the <code>EntrustJCE DSA signature algorithm implementation</code>
 * instance.
 */
public class SignatureAlgorithmImplDSA extends SignatureAlgorithm {

  // DSA public key
  protected DSAPublicKey publicKey_;

  // DSA private key
  protected PrivateKey privateKey_;

  // JCA algorithm ID of the <code>DSA</code> signature algorithm
  protected final static String DSA_JCA_ALGID_ = "DSA";

  // the URI of the DSA signature algorithm
  protected final static String DEFAULT_ALGORITHM_URI_ =
    "http://www.w3.org/2000/09/xmldsig#dsa-sha1";

  /**
   * If the specified <code>byte</code> arrays has a length of <code>21</code>,
   * the first byte of this array is removed, otherwise a <code>20</code>-byte
   * array where the first bytes are filled with <code>0</code> is built.
   *
   * @param encodedBytes an encoded <code>BigInteger</code>
   */
  protected byte[] removeSignumAndAlign20(byte[] encodedBytes) {

    byte[] ret = new byte[20];
    Arrays.fill(ret, (byte) 0);
    if (encodedBytes.length == 21) {
      System.arraycopy(encodedBytes, 1, ret, 0, 20);
    } else {
      System.arraycopy(encodedBytes, 0, ret, 20 - encodedBytes.length,
                       encodedBytes.length);
    }
    return ret;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verifierKeyUnknown()
   */
  public boolean verifierKeyUnknown() {
    return publicKey_ == null;
  }

  /**
   * Checks if the specified key is a <code>DSAPublicKey</code>. If this is the
   * case the key is set to be the verifier key for this signature algorithm.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#setVerifierKey(Key)
   */
  public void setVerifierKey(Key verifierKey) throws AlgorithmException {

    Utils.checkArgForNull(verifierKey, "verifierKey");
    if (!(verifierKey instanceof DSAPublicKey)) {
      throw new AlgorithmException("Algorithm.36");
    }
    publicKey_ = (DSAPublicKey) verifierKey;
  }

  /**
   * Checks the if the specified key is a <code>ConfinedKey</code> or a
   * <code>DSAPrivateKey</code>. If this it the case the key is set to be the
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

    if (!(isConfinedKey || (signerKey instanceof DSAPrivateKey))) {
      throw new AlgorithmException("Algorithm.102");
    }

    if (isConfinedKey) {
      if (signerKey.getAlgorithm().equals("RSA")) { // Confined <code>RSA</code> key
        throw new AlgorithmException("Algorithm.101");
      } else if (!(signerKey.getAlgorithm().equals(DSA_JCA_ALGID_))) { // Confined unknown key
        throw new AlgorithmException("Algorithm.103");
      }
    }

    privateKey_ = signerKey;
  }

  /**
   * Verifies the signature specified by <code>inputStream</code> over the octets
   * contained in the input stream that was previously specified via the input
   * methods.
   *
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#verify(InputStream)
   */
  public boolean verify(InputStream inputStream) throws AlgorithmException {

    boolean success = false;

    Utils.checkArgForNull(inputStream, "signature");

    if (publicKey_ == null) { // we have no verifier key
      throw new AlgorithmException("Algorithm.13");
    } else if (input_ == null) { // we have no input stream to verify
      throw new AlgorithmException("Algorithm.11");
    }

    try {

      // JCA DSA signature object
      Signature dsaSig;

      // read signature octets
      byte[] signature = Utils.readFromInputStream(inputStream);

      // check length of signature byte array
      if (signature.length != 40) {
        throw new AlgorithmException("Algorithm.37");
      }

      // <code>BigInteger</code>"r" component
      byte[] rEnc = new byte[21];

      // <code>BigInteger</code> "s" component
      byte[] sEnc = new byte[21];

      System.arraycopy(signature, 0, rEnc, 1, 20);
      System.arraycopy(signature, 20, sEnc, 1, 20);

      // ASN.1 encoding of the signature value
      byte[] encSignature;

      // ASN.1 <code>SEQUENCE</code> object holding the transcoded signature
      // components
      ConstructedType seqObj = new SEQUENCE();

      // build ASN.1 coded signature component octets
      BigInteger r = new BigInteger(rEnc);
      BigInteger s = new BigInteger(sEnc);
      seqObj.addComponent(new INTEGER(r));
      seqObj.addComponent(new INTEGER(s));
      encSignature = new ASN1(seqObj).toByteArray();

      // initialize signature verification object
      dsaSig = Signature.getInstance(DSA_JCA_ALGID_, "Entrust");
      dsaSig.initVerify(publicKey_);
      // update hash input stream
      dsaSig.update(Utils.readFromInputStream(input_));
      // verify DSA signature
      success = dsaSig.verify(encSignature);

    } catch (Exception ex) {
      if (ex instanceof AlgorithmException) {
        throw (AlgorithmException) ex;
      } else {
        throw new AlgorithmException("Algorithm.14", ex);
      }
    }

    return success;
  }

  /**
   * @see iaik.ixsil.algorithms.SignatureAlgorithm#sign()
   */
  public InputStream sign() throws AlgorithmException {

    if (privateKey_ == null) { // we have no signature key
      throw new AlgorithmException("Algorithm.10");
    } else if (input_ == null) { // we have no input stream
      throw new AlgorithmException("Algorithm.11");
    }

    try {

      // JCA DSA signature object
      Signature dsaSig;

      // signature octets
      byte[] signature;

      // initialize signature generation service
      dsaSig = Signature.getInstance(DSA_JCA_ALGID_, "Entrust");

      // initialize signature generation instance
      dsaSig.initSign(privateKey_);
      // update hash input stream
      dsaSig.update(Utils.readFromInputStream(input_));
      // sign input data
      signature = dsaSig.sign();

      // decode constructed signature object
      ASN1 asn1Obj = new ASN1(signature);

      // <code>BigInteger</code> "r" component
      INTEGER r = (INTEGER) asn1Obj.getComponentAt(0);
      // <code>BigInteger</code> "s" component
      INTEGER s = (INTEGER) asn1Obj.getComponentAt(1);

      // temporary byte arrays
      byte[] rBytes, sBytes;

      // decode <code>BigInteger</code> objects and save them for later
      // transcoding
      rBytes = ((BigInteger) r.getValue()).toByteArray();
      sBytes = ((BigInteger) s.getValue()).toByteArray();

      // make sure that the byte arrays have a length of 20 bytes
      rBytes = removeSignumAndAlign20(rBytes);
      sBytes = removeSignumAndAlign20(sBytes);

      // signature value as concatenation of "r" and "s"
      byte[] encSig = new byte[40];

      // copy contents of <code>BigInteger</code> byte arrays to the single
      // signature byte array
      System.arraycopy(rBytes, 0, encSig, 0, 20);
      System.arraycopy(sBytes, 0, encSig, 20, 20);

      return new ByteArrayInputStream(encSig);

    } catch (Exception ex) {
      throw new AlgorithmException("Algorithm.12", ex);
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
  public SignatureAlgorithmImplDSA() {

    // set algorithm object's URI
    try {
      setURI(new URI(DEFAULT_ALGORITHM_URI_));
    } catch (URIException uriEx) {
      throw new IXSILRuntimeException("IXSILRuntime.01", uriEx);
    }
  }

}
