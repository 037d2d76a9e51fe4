package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.InitException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.CanonicalXMLSerializerInterface;
import iaik.ixsil.util.DOMUtils;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.ixsil.util.XPathUtilsInterface;

import java.lang.reflect.Method;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** 
 * This class implements the Canonical XML Transform algorithm as described in
 * http://www.w3.org/TR/2001/REC-xml-c14n-20010315
 * 
 * The serialization is delegated to a class implementing
 * <code>CanonicalXMLSerializerInterface</code>. The name of that class is read
 * from the initialization property
 * <b>CanonicalXMLSerializer.CanonicalXMLImplementingClass</b>.
 *
 * @see iaik.ixsil.util.XPathUtilsInterface
 * @see IXSILInit
 */
public class TransformImplCanonicalXML extends Transform {
    
	/**
	 * The URI used for the canonical XML transform.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	
	/**
	 * Should comments in the document be omitted during serialization?
	 */
    protected boolean omitComments_ = true;
    
    /**
     * Construct a CanonicalXMLTransformImpl object
     */
    public TransformImplCanonicalXML () {
        try {
            setURI (new URI (DEFAULT_ALGORITHM_URI_));
        }
        catch (URIException ex) {
        	throw new IXSILRuntimeException("IXSILRuntime.01", ex);
        }
    }
    
    /**
     * Returns the XML representation of the transform
     * 
     * @param signatureDOMDoc the Document object, where underlying element will
     * be created
     * @throws iaik.ixsil.exceptions.AlgorithmException if the transform
     * is not fully initialized (missing settings)
     * @return XML Transform Element
     */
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
            throw new AlgorithmException("Algorithm.31");
        }
        
        // if the input is just a stream, it must be parsed first
        if (inputNodeSet_ == null) {
	        try {
	        	// parse the octet stream into a document
	            Document doc = DOMUtils.createDocumentFromXMLInstance(inputOctetStream_,inputURI_,2,null,null);

	            // select all nodes in document, attributes and namespaces included
	            XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
	            // The selection covers every node of the parsed document, including attributes and
	            // namespace nodes. If both inputs were set, the node set is used and the stream is
	            // ignored.
	            xpath.setupContext("(.//. | .//@* | .//namespace::*)",doc,null,null);
	            inputNodeSet_ = xpath.selectNodeSet(doc);
	        } catch (Exception ex) {
	            throw new AlgorithmException("Algorithm.33", ex);
	        }
        }
        
        try {
            // The serializer class name is looked up on each call, so a property change takes
            // effect on the next transform.
            String ncname = IXSILInit.getInitProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass");
            if (ncname==null) {
                Object[] msgParams = new Object[1];
                msgParams[0] = "CanonicalXMLSerializer.CanonicalXMLImplementingClass";
                // This InitException is caught below and reported as Algorithm.32.
                throw new InitException("Init.08", msgParams);
            }
            // look up the static factory method of the configured serializer class
	        Method method = IXSILInit.forName(ncname)
	            .getMethod("getCanonicalXMLSerializer", new Class[] {Class.forName("org.w3c.dom.NodeList"), Boolean.TYPE});
    		
	        // create a serializer for the input node set and serialize it
	        Object[] params = new Object[2];
	        // The argument order must match the looked-up signature, (NodeList, boolean).
	        params[0] = inputNodeSet_;
	        // The boolean is boxed; reflection unboxes it for the primitive parameter. It is true
	        // by default and is not changed in this class.
	        params[1] = omitComments_;
	        
		    // The receiver is null, so getCanonicalXMLSerializer must be static; an instance
		    // method throws NullPointerException here. Any failure is reported as Algorithm.32.
		    return ((CanonicalXMLSerializerInterface) method.invoke(null, params)).serialize();
	    } catch (Exception ex) {
	        throw new AlgorithmException("Algorithm.32", ex);
	    }
    }
    
} // class
