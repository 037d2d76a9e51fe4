package iaik.ixsil.algorithms;

import com.solrator.toolkit.util.SecureUtils;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureAlgorithmImplECDSA extends SignatureAlgorithm {

    /**
     * These are instance fields, so the two-argument constructor changes them only for its own
     * instance.
     */
    protected String DEFAULT_ALGORITHM_URI_ =
        "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";

    protected String ECDSA_JCA_ALGID_ =
        "SHA256withECDSA";

    /**
     * The key to use for verifying the signature.
     */
    protected ECPublicKey publicKey_;


    /**
     * Creates a new Algorithm object.
     *
     */
    public SignatureAlgorithmImplECDSA() {
        try {
            this.setURI(new URI(DEFAULT_ALGORITHM_URI_));
        }
        catch (URIException urie) {
            throw new IXSILRuntimeException("IXSILRuntime.01", urie);
        }
    }

    /**
     * The URI is set first. The JCA name is accepted only if a Signature can be obtained for it.
     * URI errors map to IXSILRuntime.01 and every other failure maps to Algorithm.111.
     */
    public SignatureAlgorithmImplECDSA(String uri, String jcaName) {
        try {
            this.setURI(new URI(uri));
            DEFAULT_ALGORITHM_URI_ = uri;
            // check if we know that JCA alg
            SecureUtils.getSignature(jcaName);
            // This is reached only after the JCA lookup succeeded, so sign and verify use a name
            // already known to resolve.
            ECDSA_JCA_ALGID_ = jcaName;
        }
        catch (URIException urie) {
            throw new IXSILRuntimeException("IXSILRuntime.01", urie);
        }
        catch (Exception ex) {
            throw new IXSILRuntimeException("Algorithm.111", ex);
        }
    }

  /**
   * Create an XML DOM representation of this Algorithm object.
   * @param signatureDOMDoc The parent DOM Document.
   * @return The DOM representation of the Algorithm object.
   * @exception AlgorithmException
   */
  @Override
  public Element toElement(Document signatureDOMDoc) throws
      AlgorithmException {
      Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
      Element algElement;

      if (uri_ == null) {
          throw new AlgorithmException("Algorithm.20");
      }

      algElement = signatureDOMDoc.createElementNS(
          "http://www.w3.org/2000/09/xmldsig#",
          IXSILInit.getInitProperty("namespacePrefix.XMLSignature")
          + "SignatureMethod");
      algElement.setAttributeNS(
          IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
          "Algorithm", uri_.toString());
      return algElement;
  }


    /**
     * Generate a Signature.
     * @return The resulting signature as an InputStream.
     * @exception AlgorithmException
     */
    @Override
    public InputStream sign() throws AlgorithmException {

        // Both the key and the input must be set. The whole input is read into memory before
        // signing.
        if (privateKey_ == null) {
            throw new AlgorithmException("Algorithm.110");
        }
        if (input_ == null) {
            throw new AlgorithmException("Algorithm.111");
        }

        try {
            Signature signEngine = SecureUtils.getSignature(this.ECDSA_JCA_ALGID_);
            signEngine.initSign(privateKey_);

            signEngine.update(Utils.readFromInputStream(input_));
            return new ByteArrayInputStream(signEngine.sign());
        }
        catch (InvalidKeyException ike) {
            throw new AlgorithmException("Algorithm.104", ike);
        }
        catch (Exception nsae) {
            throw new AlgorithmException("Algorithm.112", nsae);
        }
    }

    /**
     * Verify if a Signature, provided as in input stream, is correct.
     * @param signature The signature to verify, as an InputStream.
     * @return true if this verification is successful, false otherwise
     * @exception AlgorithmException
     */
    @Override
    public boolean verify(InputStream signature) throws AlgorithmException {
        Utils.checkArgForNull(signature, "signature");

        if (publicKey_ == null) {
            throw new AlgorithmException("Algorithm.113");
        }
        if (input_ == null) {
            throw new AlgorithmException("Algorithm.111");
        }

        try {
            Signature verifyEngine = SecureUtils.getSignature(this.ECDSA_JCA_ALGID_);
            verifyEngine.initVerify(publicKey_);
            verifyEngine.initVerify(publicKey_);
            verifyEngine.update(Utils.readFromInputStream(input_));

            return verifyEngine.verify(Utils.readFromInputStream(signature));
        }
        catch (Exception cex) {
            // AlgorithmExceptions pass through unchanged, and everything else becomes
            // Algorithm.114.
            if (cex instanceof AlgorithmException) {
                throw (AlgorithmException)cex;
            }
            else {
                throw new AlgorithmException("Algorithm.114", cex);
            }
        }

    }


    /**
     * Set a private key that will be used to sign with.
     * @param signerKey The private signer key.
     */
    public void setSignerKey(ECPrivateKey signerKey) {
        // Only EC private keys can be set here, enforced by the parameter type.
        Utils.checkArgForNull(signerKey, "signerKey");
        privateKey_ = signerKey;
    }

    /**
     * Set a public key that will be used to verify a signature.
     * @param verifierKey The public key for verifying.
     * @exception AlgorithmException
     */
    @Override
    public void setVerifierKey(Key verifierKey) throws AlgorithmException {

        Utils.checkArgForNull(verifierKey, "verifierKey");

        // Non-EC keys are rejected now with Algorithm.115 rather than failing later at
        // verification.
        if (!(verifierKey instanceof ECPublicKey)) {
            throw new AlgorithmException("Algorithm.115");
        }
        publicKey_ = (ECPublicKey)verifierKey;
    }

    @Override
    public boolean verifierKeyUnknown() {
        // This stays true until setVerifierKey has succeeded.
        return (publicKey_ == null);
    }
}
