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
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * This class implements the RSA with SHA-1 signature algorithm of the XML
 * Signature Syntax and Processing.
 */
public class SignatureAlgorithmImplRSA extends SignatureAlgorithm {

	/**
	 * The default URI of RSA with SHA-1.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ ="http://www.w3.org/2000/09/xmldsig#rsa-sha1"; 

    /**
     * The Java Cryptography Architecture algorithm name for RSA with SHA-1.
     */
    protected static final String RSA_JCA_ALGID_ = "SHA/RSA";

    /**
     * the public key used to verify the signature.
     */
    protected RSAPublicKey publicKey_;

    /**
     * Construct a SignatureAlgorithmImplRSA object
     */
    public SignatureAlgorithmImplRSA() {

        try {
            setURI(new URI(DEFAULT_ALGORITHM_URI_));
        }
        catch (URIException ex) {
        	throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    } 

    
    // see Algorithm
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
    	
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
                      
        if (uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        }
        
        // The configured prefix is prepended verbatim to the local name, so it must already
        // include any separator.
        Element signatureMethod = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#" , IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+ "SignatureMethod");
        signatureMethod.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,"Algorithm",uri_.toString());
        
        return signatureMethod;
    	
    }
        
    /**
     * Sign the input and return the signature.
     *
     * @return     the signature
     * @exception  AlgorithmException  if signing fails or the key or input is
     *                                 not yet set
     */
    public InputStream sign() throws AlgorithmException {
    	
        // The private key is the inherited privateKey_, set by setSignerKey in this class or in
        // the base class.
        if (privateKey_ == null) {
            throw new AlgorithmException("Algorithm.15");
        }
        if (input_ == null) {
            throw new AlgorithmException("Algorithm.16");
        }
        try {
                                  
            Signature signEngine = SecureUtils.getSignature(RSA_JCA_ALGID_);
            signEngine.initSign(privateKey_);
            signEngine.update(Utils.readFromInputStream(input_));
            
            // The complete signature is returned; unlike HMAC, there is no truncation.
            return new ByteArrayInputStream(signEngine.sign());

        } catch (InvalidKeyException ex) {
            // A rejected key gets its own code, Algorithm.104. All other failures are reported as
            // Algorithm.17.
            throw new AlgorithmException("Algorithm.104",ex);
        } catch (Exception ex) {        	
            throw new AlgorithmException("Algorithm.17",ex);
        }
    }

    // see Algorithm
    public boolean verify(InputStream signature) throws AlgorithmException {
    	
        Utils.checkArgForNull(signature, "signature");
        
        // The public key and the input are checked before the try block, so these codes reach the
        // caller unchanged.
        if (publicKey_ == null) {
            throw new AlgorithmException("Algorithm.18");
        }
        if (input_ == null) {
            throw new AlgorithmException("Algorithm.16");
        }
        try {
                        
            Signature sigEngine = SecureUtils.getSignature(RSA_JCA_ALGID_);
            sigEngine.initVerify(publicKey_);
            sigEngine.update(Utils.readFromInputStream(input_));
            
            // A signature that does not match returns false. A malformed one may throw
            // SignatureException instead, which is reported as Algorithm.19.
            return sigEngine.verify(Utils.readFromInputStream(signature));
            
        } catch (Exception ex) {
            
            if (ex instanceof AlgorithmException) {
                throw (AlgorithmException) ex;
            }
            throw new AlgorithmException("Algorithm.19",ex);
        }
    }


    /**
     * Set the signer key according to the algorithm specific type.
     *
     * @param  signerKey  the RSA private key
     */
    public void setSignerKey(RSAPrivateKey signerKey) {
        Utils.checkArgForNull(signerKey, "signerKey");
        privateKey_ = (RSAPrivateKey) signerKey;
    }


    /**
     * Set the verifier key according to the algorithm specific type. 
     *
     * @param  verifierKey  the RSA public key
     * @exception  AlgorithmException if <code>verifierKey</code> is not
     *                                 instanceof RSAPublicKey.
     */
    public void setVerifierKey(Key verifierKey) throws AlgorithmException {
    	
        Utils.checkArgForNull(verifierKey, "verifierKey");
        
        // Only RSA public keys are accepted. Other key types are rejected here rather than later
        // in initVerify.
        if (!(verifierKey instanceof RSAPublicKey)) {
            throw new AlgorithmException("Algorithm.35");
        }
        publicKey_ = (RSAPublicKey) verifierKey;
    }


    // see Algorithm
    public boolean verifierKeyUnknown() {
        // The signer and verifier keys are separate fields here, unlike in the HMAC algorithm, so
        // this only reflects the public key.
        return (publicKey_ == null);
    }

}
