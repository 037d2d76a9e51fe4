package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the base64 decode transform.
 */
public class TransformImplBase64Decode extends Transform {
    
	/**
	 * The default URI of the base64 transform algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#base64";
	
    /**
     * Construct a base64TransformImpl object
     */
    public TransformImplBase64Decode () {
        try {
            setURI (new URI (DEFAULT_ALGORITHM_URI_));
        }
        catch (URIException ex) {
        	throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }
    

    // see Algorithm
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {

    	Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    	
    	if (uri_==null) {
            throw new AlgorithmException("Algorithm.20");
    	}
    	
    	Element transformElement =  signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+ "Transform");
        transformElement.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,"Algorithm",uri_.toString());
        
        return transformElement;   	
    }
    // see Algorithm
    /**
     * Apply the transform and return the result.
     * 
     * @return the Result of the transform.
     * @exception AlgorithmException If the transform is not applicable to the input.
     */
    public Object transform() throws AlgorithmException {
	
        // At least one of the two inputs must have been set.
        if (inputNodeSet_ == null && inputOctetStream_ == null) {
            throw new AlgorithmException("Algorithm.29");
        }
        
        // if the input is nodeset a special transform has to be applied : 
        // the node(s) must be converted into an octet stream
        if (inputOctetStream_ == null) {
	        try {
	        	StringBuffer buf = new StringBuffer();
	            for (int i=0; i<inputNodeSet_.getLength(); i++) {
	            	// Only text node items contribute, concatenated in list order. Elements,
	            	// attributes and comments in the set are skipped.
	            	if (inputNodeSet_.item(i).getNodeType()==Node.TEXT_NODE)
	            	buf.append(inputNodeSet_.item(i).getNodeValue());
	            } 
	            
	            // The collected text is encoded as UTF-8 and stored as the octet stream input, so
	            // later calls take the stream path.
	            inputOctetStream_ = new ByteArrayInputStream(buf.toString().getBytes("UTF8"));

	        } catch (Exception ex) {
	        	
	            throw new AlgorithmException("Algorithm.34", ex);
	        }
        }
        
        try {
        	// The stream is read to its end before decoding. Invalid base64 data is reported as
        	// Algorithm.30.
        	return new ByteArrayInputStream(Utils.base64Decode(Utils.readFromInputStream(inputOctetStream_))); 
        } catch (Exception ex) {
            throw new AlgorithmException("Algorithm.30", ex);
        }
    }
}
