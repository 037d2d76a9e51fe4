package iaik.ixsil.algorithms;

import com.solrator.toolkit.util.CryptoUtils;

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
import java.security.PrivateKey;

import javax.crypto.Mac;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * This class implements the HMAC with SHA-1 signature algorithm.
 */
public class SignatureAlgorithmImplHMAC extends SignatureAlgorithm {

	/**
	 * The default URI of HMAC with SHA-1.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ ="http://www.w3.org/2000/09/xmldsig#hmac-sha1"; 

    /**
     * The Java Cryptography Architecture algorithm name for HMAC with SHA-1.
     */
    protected static final String HMAC_SHA1_JCA_ALGID_ = "HMAC/SHA";

    /**
     * the secret key.
     */
    protected Key secretKey_;

    /**
     * The output length in bits.
     */
    protected int outputLength_;
    
    /**
     * Construct a SignatureAlgorithmImplHMAC object
     */
    public SignatureAlgorithmImplHMAC() {
        // The URI is fixed at construction, so this only fails if the constant itself is not a
        // valid URI. The failure is raised as an unchecked IXSILRuntimeException.
        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        }
        catch (URIException ex) {
            throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
        // 160 bits is the full SHA-1 MAC. At this value toElement writes no HMACOutputLength, and
        // sign returns all 20 bytes.
        outputLength_ = 160;
    } // C'tor

    /**
     * This method set the parameter of the transform. It parses the HMAC Output
     * Length.
     * 
     * @param algorithmElement
     *            the XML Algorithm Element representing the algorithm and its
     *            parameter
     * @throws AlgorithmException
     *             if some Exception occurs, while trying to parse the HMAC
     *             output length from the document
     * @throws IllegalArgumentException
     *             If one of the parameters are null.
     */
    public void setParameters(Element algorithmElement) throws AlgorithmException {

        Utils.checkArgForNull(algorithmElement, "algorithmElement");
        try {
            // Only the first HMACOutputLength child in the XML Signature namespace is read. If
            // there is none, the current output length is kept.
            Element outputLength = DOMUtils.getChildElementByTagNameNS(
                    algorithmElement, "http://www.w3.org/2000/09/xmldsig#",
                    "HMACOutputLength", 1);
            if (outputLength != null) {
                // If the first child is not a Text node, for example a comment, this cast throws
                // ClassCastException, which is reported as Algorithm.05.
                Text value = (Text) outputLength.getFirstChild();
                if (value == null) {
                    throw new AlgorithmException("Algorithm.03");
                }
                // Surrounding whitespace is trimmed. Non-numeric text throws
                // NumberFormatException, which is reported as Algorithm.05.
                outputLength_ = new Integer(value.getNodeValue().trim())
                        .intValue();
                // A whole number of bytes from 10 to 20, i.e. at least 80 bits or half the hash,
                // e.g. 80 is accepted and 84 or 72 is rejected.
                if ((outputLength_ % 8 != 0) || (outputLength_ > 160)
                        || (outputLength_ < 80)) {
                    throw new AlgorithmException("Algorithm.04");
                }
            }
        }
        catch (Exception e) {
            // Exceptions raised above keep their own codes instead of being rewrapped as
            // Algorithm.05.
            if (e instanceof AlgorithmException) {
                throw (AlgorithmException) e;
            }
            throw new AlgorithmException("Algorithm.05", e);
        }
    }

    /**
     * Set the output length for the HMAC
     * 
     * @param outputLength
     *            output length in bits, must be a multiple of 8, greater 0 and
     *            less or equal 160
     * @throws AlgorithmException
     *             if <code>outputLength</code> is not valid
     */
    public void setOutputLength(int outputLength) throws AlgorithmException {
        if ((outputLength <= 0) || (outputLength > 160)
                || (outputLength % 8 != 0)) {
            throw new AlgorithmException("Algorithm.04");
        }
        outputLength_ = outputLength;
    }

    // see Algorithm
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {

        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");

        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }

        Element hmacElement = signatureDOMDoc.createElementNS(
                "http://www.w3.org/2000/09/xmldsig#", IXSILInit
                        .getInitProperty("namespacePrefix.XMLSignature")
                        + "SignatureMethod");
        hmacElement.setAttributeNS(
                IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,
                "Algorithm", uri_.toString());

        // the output length element is only needed if it differs from the default
        if (outputLength_ != 160) {
            Element outputLength = signatureDOMDoc.createElementNS(
                    "http://www.w3.org/2000/09/xmldsig#", IXSILInit
                            .getInitProperty("namespacePrefix.XMLSignature")
                            + "HMACOutputLength");
            outputLength.appendChild(signatureDOMDoc.createTextNode(Integer
                    .toString(outputLength_)));

            hmacElement.appendChild(outputLength);
        }

        return hmacElement;

    }


    /**
     * Sign the input and return the signature.
     *
     * @exception  AlgorithmException  if signing fails or the key or input is
     *                                 not yet set
     */
    public InputStream sign() throws AlgorithmException {
    	
        if (secretKey_ == null) {
            throw new AlgorithmException("Algorithm.06");
        }
        if (input_ == null) {
            throw new AlgorithmException("Algorithm.07");
        }
               
        try {
            // The JCA provider named "IAIK" must be registered, otherwise getInstance fails and
            // the error appears as Algorithm.08.
            Mac mac = Mac.getInstance(HMAC_SHA1_JCA_ALGID_,"IAIK");
            mac.init(secretKey_);
            byte[] signature = mac.doFinal(Utils.readFromInputStream(input_));
            // The MAC is truncated to its leftmost outputLength_ / 8 bytes, e.g. 80 bits returns
            // the first 10 of the 20 bytes.
            return new ByteArrayInputStream(signature, 0, outputLength_ / 8);
        } catch (Exception e) {
            throw new AlgorithmException("Algorithm.08",e);
        }
    }

    // see Algorithm
    public boolean verify(InputStream signature) throws AlgorithmException {
        
    	Utils.checkArgForNull(signature, "signature");
    	
        try {
            // Verification recomputes the truncated MAC over input_ with the same key and compares
            // the bytes, so key, input and output length must match those used for signing. Errors
            // from sign(), including a missing key, are reported as Algorithm.09.
            return CryptoUtils.isEqual(
                Utils.readFromInputStream(sign()), 
                Utils.readFromInputStream(signature)
            );
        } catch (Exception ex) {
            throw new AlgorithmException("Algorithm.09",ex);
        }
    }


    /**
     * Set the signer key according to the algorithm specific type.
     *
     * @param  signerKey   the secret key
     */
    public void setSignerKey(Key signerKey) {
        Utils.checkArgForNull(signerKey, "signerKey");
        secretKey_ = (Key) signerKey;
    }

    /**
     * Set the signer PrivateKey according to the algorithm specific type.
     *
     * @param  signerKey   the secret key
     */
    public void setSignerKey(PrivateKey signerKey) throws AlgorithmException {
        setSignerKey((Key)signerKey);
        // The key is kept both as the MAC key and as the inherited privateKey_.
        privateKey_ = signerKey;
    }


    /**
     * Set the verifier key according to the algorithm specific type.
     *
     * @param  verifierKey   the secret key
     */
    public void setVerifierKey(Key verifierKey) {
        Utils.checkArgForNull(verifierKey, "verifierKey");
        // One field serves signing and verifying, so setting a verifier key also replaces the
        // signer key.
        secretKey_ = (Key) verifierKey;
    }


    // see Algorithm
    public boolean verifierKeyUnknown() {
        return (secretKey_ == null);
    }

} // SignatureAlgorithmImplHMAC
