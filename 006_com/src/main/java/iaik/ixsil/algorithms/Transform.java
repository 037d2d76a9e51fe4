package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.InputStream;

import org.w3c.dom.NodeList;

/**
 * This abstract class is the abstract base class for transform algorithms.
 * It defines the input handling shared by the implementing subclasses.
 */
public abstract class Transform extends Algorithm {
    
    /**
     * The input octet stream of the Transform. This is only used internally.
     */
    protected InputStream inputOctetStream_;
    
    /**
     * The InputNodeSet of the Transform. This is only used internally.
     */
    protected NodeList inputNodeSet_;
    
    /**
     * The base URI of the input.
     */
    protected URI inputURI_;
    
    /**
     * Provide the input octet stream for this transform.
     * 
     * @param input the input octet stream for this transform.
     * @param baseURI the base URI of the input. This parameter may be null.
     * @exception IllegalArgumentException If <tt>input</tt> is <tt>null</tt>
     */ 
    public void setInput(InputStream input, URI baseURI) {
    	// The input must not be null, but baseURI may be.
    	Utils.checkArgForNull(input,"input");
        // The node set input is not cleared here, so both inputs can be set at once. Each subclass
        // decides which one wins.
        this.inputOctetStream_ = input;
        this.inputURI_ = baseURI;    
    }

    
	/**
	 * Provide the input nodeset for this transform
	 * 
	 * @param	inputNodeSet	The input node set for this transform
	 * @exception IllegalArgumentException If <tt>inputNodeSet</tt> is <tt>null</tt>
	 */
    public void setInput(NodeList inputNodeSet, URI baseURI) {
    	Utils.checkArgForNull(inputNodeSet,"input");
    	// The octet stream is not cleared either. A null node set is rejected and reported under
    	// the name "input".
    	this.inputNodeSet_ = inputNodeSet;
    	this.inputURI_ = baseURI;
    }
    
    /**
     * Return the output of this transform.
     * 
     * @return the Result of the transform.
     * @exception AlgorithmException If the transform is not applicable to the input.
     */
    public abstract Object transform() throws AlgorithmException;

    
} // class Transform
