package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.ReferenceException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

/**
  * A Digital Signature <i>Reference</i> element that is stored 
  * in a <i>SignerSignedInfo</i> element.
  *
  */
public interface SignerReference

{

//              Constants
//------------------------------------------------------------------------------
	
  	/** Indicates that the explicit data is raw data. */
  	public static final boolean EXPLICITDATATYPE_RAW_ = false;

  	/** Indicates that the explicit data is digest input. */
  	public static final boolean EXPLICITDATATYPE_DIGESTINPUT_ = true;




	
	
//         Public methods
//------------------------------------------------------------------------------
    /** 
      * Sets the reference Id attribute value of the reference.
      *
      * @param 	id The Id attribute value.
      */
    public void setId(String id);




    /** 
      * Returns the reference Id attribute value of the reference.
      *
      * @return	The Id attribute value.
      */
    public String getId();




    /** 
      * Sets the URI attribute of the reference.
      *
      * @param 	uRI The <i>URI</i> object containing a URI attribute value 
      *		specification.
      */
    public void setURI(URI uRI);




    /** 
      * Returns the URI attribute of the reference. 
      *
      * @return	The String representing the URI attribute of the reference.
      */
    public String getURI();




	/** 
 	  * Sets the reference Type attribute. This attribute represents the type of 
      * referenced object.
 
	  * @param 	type The URI object containing the URI to a 
      * 		type of object.
	  */
 	public void setType(URI type);




	/** 
 	  * Returns the <i>Type</i> attribute of the reference. 
	  *
	  * @return	The String representing the value of the <i>Type</i> attribute.
	  */
 	public String getType();





    /** 
      * Sets the <i>DigestAlgorithm</i> representing the digest algorithm 
      * associated with the reference.
      *
      * @param 	digestAlgorithm The DigestAlgorithm to be set.
      *
      * @exception 	ReferenceException If the digest algorithm cannot be set.
      */
    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
    	 throws ReferenceException;




    /**
      * Returns the reference's digest algorithm.
      *
      * @return	The reference's DigestAlgorithm object.
      */
    public DigestAlgorithm getDigestAlgorithm();

	


    /**
      * Inserts a <i>Transform</i> object at the specified index in the transforms of 
      * the <i>SignerReference</i>.
	  *
      * @param 	transform A <i>Transform</i> object with all its internal
      *                 parameters.
      * @param 	index  The position to which the transform is to be inserted.
	  * @exception 	ReferenceException If the transform cannot be inserted.
      */
    public void insertTransformAt(Transform transform, int index) 
		throws ReferenceException;




    /**
      * Returns the number of all transforms associated with the reference.
      *
      * @return 	The number of all transforms associated with the reference.
      */
	public int getTransformsNumber();




 	/** Removes the <i>Transform</i> at the index specified by the <i>transfIndex</i> 
 	  * in the transforms collection.
	  *
	  * @param 	transfIndex The index to be removed (note that count starts with zero).
	  * @exception 	ReferenceException If the transform cannot be removed.
 	  */
 	public void removeTransformAt(int transfIndex)
		throws ReferenceException;
	
	
 


 	/** Returns the <i>Transform</i> objects associated with the reference.
 
	  * @return	Array of <i>Transform</i> objects.
 	  */
    public Transform[] getTransforms(); 




	/**
	  * Sets the octet stream of the explicit data.
	  *
      * @param 	octetStream The octet stream of the explicit data.
      * @param 	digestInput The indication
	  * 		whether the explicit data is digest input rather than raw data.
	  */
	public void setExplicitData(InputStream octetStream, boolean digestInput);




	/**
	  * Gets the octet stream of the explicit data.
	  *
      * @param 	digestInput The indication
	  *		whether the explicit data is digest input rather than raw data
	  *		(exactly the parameter type used in <i>setExplicitData()</i> method).
      * @return The InputStream of octet type data.
	  */
	public InputStream getExplicitData(boolean digestInput);




	/**
      * Applies the transforms associated with the reference in their order
      * of execution.
      * 
      * @param 	transformNumber The index of the transform in the order 
      * 		of execution, at which the transform processing stops.
      *
  	  * @return	The Object holding the data transform result value (which can be octets or node-set
      *		type of object).
  	  *
	  * @exception	ReferenceException If transform processing fails.
	  */
	public java.lang.Object processTransforms(int transformNumber)
		throws ReferenceException;

}
