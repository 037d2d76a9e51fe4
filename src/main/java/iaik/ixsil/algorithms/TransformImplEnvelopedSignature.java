package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * This class implements the enveloped signature transform.
 */
public class TransformImplEnvelopedSignature extends Transform {
	
	/**
	 * The default URI of the enveloped signature transform algorithm.
	 */
	protected static final String DEFAULT_ALGORITHM_URI_ = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";

	/**
	 * A XPath Transform Impl, which will be used to perform this transform, by
	 * setting the same input, checking the URI and giving the transform the
	 * correct parameters.
	 */
	protected TransformImplXPath xPathTransform_;

	/**
	 * The XML Element which represents the parameters of the xpath transform
	 */
	protected Element xPathParamDOMElem_;
	
	/**
	 * The XML Element which represents this transform
	 */
	protected Element xPathTransformDOMElem_;

    /**
     * Construct a EnvelopedSignatureTransformImpl object
     */
    public TransformImplEnvelopedSignature () {
    	// All state lives in this delegate, and getURI, setURI and setInput forward to it. It must
    	// be created before setURI below, which already uses it.
    	xPathTransform_= new TransformImplXPath();
        xPathTransformDOMElem_ = null;
        xPathParamDOMElem_ = null;
        try {
            setURI (new URI (DEFAULT_ALGORITHM_URI_));
   	 	}
		catch (URIException ex) {
			throw new IXSILRuntimeException("IXSILRuntime.01", ex);
		}

        // A node is kept only if the nearest Signature ancestor of here() is not among its
        // ancestors-or-self: adding that Signature raises the count only when it is new to the
        // set. With prefix "dsig:" the placeholder becomes ancestor-or-self::dsig:Signature.
        String xpathexpr = "count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1]) > count(ancestor-or-self::DSIG_PREFIXSignature)";
        xpathexpr = Utils.searchReplace(xpathexpr,"DSIG_PREFIX",IXSILInit.getInitProperty("namespacePrefix.XMLSignature"));
        // transform() passes the same expression again as an XPath parameter element.
        xPathTransform_.setXPath(xpathexpr);
    }
    
    public URI getURI()
    {
    	return xPathTransform_.getURI();
    }

    public void setURI(URI uri)
    {
    	xPathTransform_.setURI(uri);
    }
    
	public void setInput(NodeList inputNodeSet, URI baseURI) {
		xPathTransform_.setInput(inputNodeSet, baseURI);
	}

	public void setInput(InputStream input, URI baseURI) {
		xPathTransform_.setInput(input, baseURI);
	}

    /**
     * This method set the parameter of the transform. It stores the XML
     * Transform Element.
     * 
     * @param transformElement
     *            the XML Transform Element representing the transform and its
     *            parameter
     * @throws IllegalArgumentException
     *             If one of the parameters are null.
     */
    public void setParameters(Element transformElement) throws AlgorithmException {
    	Utils.checkArgForNull(transformElement, "tranformElement");

    	// transform() appends to this element, so setParameters or toElement must run before
    	// transform.
    	xPathTransformDOMElem_ = transformElement;
    }

    
    // see Algorithm
    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {

    	Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
    	
    	if (xPathTransform_.getURI()==null) {
            throw new AlgorithmException("Algorithm.20");
    	}
    	
    	// This replaces any element stored earlier by setParameters.
    	xPathTransformDOMElem_ =  signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+ "Transform");
    	xPathTransformDOMElem_.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_,"Algorithm",xPathTransform_.getURI().toString());

        return xPathTransformDOMElem_;   	
    }
    
    /** 
     * Performs the transform by means of an XPath transform. The XPath
     * expression keeps a node only if the Signature element containing this
     * transform is not among the node's ancestors-or-self:
     *  
     * count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1])
     *   > count(ancestor-or-self::DSIG_PREFIXSignature)
     */
	public Object transform() throws AlgorithmException {
	
		// The parameter element is created in the document that owns the transform element, so it
		// can be appended to it.
		xPathParamDOMElem_ = xPathTransformDOMElem_.getOwnerDocument().createElementNS("http://www.w3.org/2000/09/xmldsig#",IXSILInit.getInitProperty("namespacePrefix.XMLSignature")+"XPath");

		String xpathexpr = "count(ancestor-or-self::DSIG_PREFIXSignature | here()/ancestor::DSIG_PREFIXSignature[1]) > count(ancestor-or-self::DSIG_PREFIXSignature)";
	    xpathexpr = Utils.searchReplace(xpathexpr,"DSIG_PREFIX","".equals(IXSILInit.getInitProperty("namespacePrefix.XMLSignature")) ? "dsig:" : IXSILInit.getInitProperty("namespacePrefix.XMLSignature"));
		Text xpathElementText = xPathTransformDOMElem_.getOwnerDocument().createTextNode(xpathexpr);
		xPathParamDOMElem_.appendChild(xpathElementText);
		xPathTransformDOMElem_.appendChild(xPathParamDOMElem_);
		
        String sigPrefix = IXSILInit.getInitProperty("namespacePrefix.XMLSignature");
        // An empty prefix is replaced by "dsig:" for the expression above and the namespace declaration below.
        if ("".equals(sigPrefix)) sigPrefix = "dsig:";

        // The last character is dropped as the colon, e.g. "dsig:" declares xmlns:dsig bound to
        // the XML Signature namespace. This lets the prefixed names in the expression resolve.
        xPathParamDOMElem_.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:"+sigPrefix.substring(0,sigPrefix.length()-1),"http://www.w3.org/2000/09/xmldsig#");

        // The delegate reads its XPath parameter from the transform element as it stands now, with
        // the parameter child attached.
        Object transformationResult;
        try {
            xPathTransform_.setParameters(xPathTransformDOMElem_);
            transformationResult = xPathTransform_.transform();
        }
        finally {
		// remove the XPath parameter so that the transform
		// Element will be unchanged afterwards.
		xPathTransformDOMElem_.removeChild(xPathParamDOMElem_);
        }
	
		return transformationResult;
	}
	
} // class
