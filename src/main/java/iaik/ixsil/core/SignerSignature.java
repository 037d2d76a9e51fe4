package iaik.ixsil.core;

import iaik.ixsil.exceptions.SignatureException;
import iaik.ixsil.keyinfo.SignerKeyManager;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;

/**
  *  A Digital Signature Core <i>Signature</i>. It is represented by 
  * a <i>SignerSignedInfo</i> element and by zero or more <i>Object</i> elements.
  * 
  */
public interface SignerSignature
{


//            Public methods
//------------------------------------------------------------------------------
  /**
   *	Set the Id attribute value for the signature's Id attribute.
   *
   * 	@param id The Id attribute value.
   */
  public void setId(String id);




  /**
   *  Return the Id attribute value of the signature's Id attribute.
   *
   *  @return 	The Id attribute value of the signature's Id attribute.
   */
  public String getId();




  /**
   *	Returns the SignerSignedInfo related to the signature.
   *
   *	@return The SignerSignedInfo related to the signature.
   */
  public SignerSignedInfo getSignerSignedInfo();




  /**
   * Sets a <i>SignerKeyManager</i> whose key is used
   * for computing the signature value.
   *
   * @param 	keyManager The <i>SignerKeyManager</i> object describing the secret or private key which 
   * 		is used for the signature value computation.
   * @exception 	SignatureException If the <i>SignerKeyManager</i> cannot be set.
   */
  public void setKeyManager(SignerKeyManager keyManager)
    throws SignatureException;




  /** 
   * Creates an <i>Object</i> with the given text as its content.
   * 
   * @param 	objectContentTxt The input string that is placed into an <i>Object</i> element.
   *
   * @return	The created object.
   */
  public Object createObject(String objectContentTxt);




  /**
   * Creates an <i>Object</i> with the given DOM fragment as its content.
   * 
   * @param	objectContentE The input DOM fragment that is representing a content of the
   *                  <i>object</i> element. 
   *
   * @return	The created object.
   */
  public Object createObject(DocumentFragment objectContentE);




  /**
   * Creates an <i>Object</i> with the given DOM element as its content.
   * 
   * @param	objectContentE The input DOM element that is representing the content of the
   *                  <i>object</i> element.
   *
   * @return	The created object.
   */
  public Object createObject(Element objectContentE);




  /**
   * Creates an <i>Object</i> containing the given signature properties.
   * 
   * @param properties The signature properties placed into the object.
   *
   * @return	The created object.
   */
  public Object createObject(SignerSignatureProperties properties);




  /**
   * Creates an <i>Object</i> containing the given <i>Manifest</i>.
   * 
   * @param objectManifest	The manifest placed into the object.
   *        
   * @see Manifest
   *
   * @return	The created object.
   */
  public Object createObject(SignerManifest objectManifest);




  /**
   *	Adds an Object object to the Object element collection of the SignerSignature.
   * 
   * @param	object A fully created object.
   *        
   * @see Object
   *
   * @return	The added object.
   */
  public Object addObject(Object object);



  /**
   *	Returns an array of Object objects for the SignerSignature.
   *
   * @return Array of Object objects previously associated with this signature.
   */
  public Object[] getObjects();




  /**
   *	Removes the Object from the Object element collection
   * of the SignerSignature.
   * 
   * @param	object A fully created object.
   *        
   * @see Object
   *
   * @return The removed object.
   */
  public Object removeObject(Object object);




  /**
   *	Computes the digest inputs of the references contained in the <i>signedInfo</i>.
   * 
   */
  public void computeDigestInputs()
    throws SignatureException;

  
  
  
  

  /**
   *	Performs the signature operation in the <i>SignatureValue</i> element of the
   * signature under processing.
   *
   * @exception 	SignatureException If the signature cannot be computed.
   */
  public void sign()
	throws SignatureException;
}
