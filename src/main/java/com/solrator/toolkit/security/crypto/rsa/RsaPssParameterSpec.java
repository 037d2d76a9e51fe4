package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.NULL;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

/**
* Instances of this class represent RSA PKCS#1 v2.1 RSA-PSS (Probabilistic 
* Signature Scheme) algorithm parameters.
*/
public class RsaPssParameterSpec implements AlgorithmParameterSpec, ASN1Type
{
	/**
	 * Shared SHA-1 identifier, used only as the parameter of the default MGF1 identifier. It is
	 * never returned, so its parameters are set once and stay fixed.
	 */
	private static final AlgorithmID defaultHash = new AlgorithmID(ObjectID.Algorithms.id_sha1);
	static
	{
		// The SHA-1 identifier carries an explicit NULL parameter. The default MGF1 parameter is
		// therefore SHA-1 with NULL parameters.
		defaultHash.setParameters(new NULL());
	}

	/**
	* Constructor.
	*
	* <P> This creates a new instance of this class with all fields initialized
	* as follows:
	* <P>
	* <blockquote><PRE>
	* 		hash algorithm:       SHA-1
	* 		mask generation algorithm:        id-mgf1 with SHA-1
	* 		salt length:          20 octets
	* 		trailer field:        0xbc
	* </PRE></blockquote>
	*/
	public RsaPssParameterSpec ()
	{
	}
	
	
	/**
	* Constructor.
	*
	* <P> This creates a new instance of this class with all fields initialized
	* as follows:
	* <P>
	* <blockquote><PRE>
	* 		hash algorithm:                        [hashAlgorithm]
	* 		mask generation function algorithm:    id-mgf1 with [hashAlgorithm]
	* 		salt length:                           output length of [hashAlgorithm]
	* 		trailer field:                         0xbc
	* </PRE></blockquote>
	*
	* <P> The <I>hashAlgorithm</I> must be one of the algorithms defined in the
	* PKCS#1 v2.1 <I>OAEP-PSSDigestAlgorithms</I>.
	*
	* @param hashAlgorithm the hash algorithm to use
	*
	* @exception IllegalArgumentException If <I>hashAlgorithm</I> is not one of 
	*                    the algorithms defined in the PKCS#1 v2.1 
	*                    <I>OAEP-PSSDigestAlgorithms</I> or if its parameters 
	*                    are irregular
	*/
	public RsaPssParameterSpec (AlgorithmID hashAlgorithm)
	{
		// With a null hash no field is set, so the getters report the defaults and toASN1Object
		// encodes an empty SEQUENCE.
		if (hashAlgorithm == null) return;
		
		// initialize the hash algorithm
		this.setHashAlgorithm (hashAlgorithm);
		
		// id-mgf1 is implicit and must include the hash algorithm as a parameter
		AlgorithmID maskGenAlgorithm = new AlgorithmID(ObjectID.Algorithms.id_mgf1);
		// The MGF1 parameter is the whole hash AlgorithmIdentifier, so the mask function uses the
		// same digest as the message hash.
		maskGenAlgorithm.setParameters (hashAlgorithm.toASN1Object ());
		this.setMaskGenAlgorithm (maskGenAlgorithm);
		
		// the default salt length equals the length of the digest algorithm output, set by default
		this.setSaltLength ((Integer)null);
  }
	
	
	/**
	* Constructor.
	*
	* <P> This creates a new instance of this class with all fields initialized
	* as provided. Implementation-dependent special case values in the input 
	* may be modified.
	*
	* @param hashAlgorithm the hash algorithm to use, if null then the default
	*                     value is used
	*
	* @param maskGenAlgorithm the mask generation algorithm OID, if null then 
	*                     the default value is used
	*
	* @param saltLength the length of the salt block in octets. If null then
	*                     the output length of the hash algorithm is used, or
	*                     the default value if no hash algorithm is given.
	*
	* @param trailerField the trailer field. If null then the default value is used.
	*
	* @exception IllegalArgumentException If hashAlgorithm, maskGenAlgorithm
	*                  or saltLength do not contain valid data
	*/
	public RsaPssParameterSpec (AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm,
	                             Integer saltLength, Integer trailerField)
	{
		// Order matters: a null salt length is derived from the hash already stored. For example,
		// SHA-256 with a null salt length gives 32; with no hash the salt length stays unset and
		// reads as 20.
		this.setHashAlgorithm (hashAlgorithm);
		this.setMaskGenAlgorithm (maskGenAlgorithm);
		this.setSaltLength (saltLength);
		this.setTrailerField (trailerField);
	}
	
	
	/**
	* Constructor.
	*
	* 	The ASN.1 input must have the following format:
	* 	<P>
	* 	<BLOCKQUOTE><PRE>
	*      SEQUENCE {
	*		   hashAlgorithm      [0] AlgorithmIdentifier OPTIONAL,
	*		   maskGenAlgorithm   [1] AlgorithmIdentifier OPTIONAL,
	*		   saltLength         [2] Integer             OPTIONAL,
	*		   trailerField       [3] INTEGER             OPTIONAL
	* 	  }
	* 	</PRE></BLOCKQUOTE>
	*
	* @param obj the ASN.1 encoded RSA-PSS algorithm parameters
	*
	* @exception CodingException If the input is not the encoding of a valid RSA-PSS
	               algorithm parameters structure
	*/
	public RsaPssParameterSpec (ASN1Object obj)
                              throws CodingException
	{
		// decode clears every field first, so the new object holds only what the encoding carries.
		this.decode(obj);
	}
	
	
	/**
	* A package-private copy constructor.
	*/
	RsaPssParameterSpec (RsaPssParameterSpec rsaPssParameterSpec)
	{
		// The AlgorithmID fields are rebuilt with new AlgorithmID, so the copy never holds the
		// source's AlgorithmID instances. Integer values are immutable and may be shared.
		if (rsaPssParameterSpec == null)
			throw new IllegalArgumentException ("The RSA-PSS algorithm parameters being copied cannot be null");
	
		// copy the hash algorithm
		if (rsaPssParameterSpec.hashAlgorithm != null)
			this.hashAlgorithm = new AlgorithmID (rsaPssParameterSpec.hashAlgorithm);
			
		// copy the mask generation function algorithm
		if (rsaPssParameterSpec.maskGenAlgorithm != null)
			this.maskGenAlgorithm = new AlgorithmID (rsaPssParameterSpec.maskGenAlgorithm);
			
		// copy the primitive fields
		this.saltLength = rsaPssParameterSpec.saltLength;
		this.trailerField = rsaPssParameterSpec.trailerField;
	}
	
	
	/**
	* Returns the hash algorithm.
	*
	* @return the hash algorithm
	*/
	public AlgorithmID getHashAlgorithm ()
	{
		// A fresh default is built on each call, so a caller that changes it does not affect later
		// calls. A stored field is returned as is.
		if (this.hashAlgorithm != null)
			return this.hashAlgorithm;
		
		// manufacture the default SHA-1 algorithm ID
		AlgorithmID hashAlgId = new AlgorithmID (ObjectID.Algorithms.id_sha1);
		hashAlgId.setParameters (new NULL ());
		return hashAlgId;
	}
	
	
	/**
	* Returns the mask generation function algorithm.
	*
	* @return the mask generation function algorithm
	*/
	public AlgorithmID getMaskGenAlgorithm ()
	{
		// The default parameter is the encoding of defaultHash, matching the SHA-1 default of
		// getHashAlgorithm.
		if (this.maskGenAlgorithm != null)
			return this.maskGenAlgorithm;
		
		// manufacture the default MGF1-SHA1 algorithm ID
		AlgorithmID maskGenAlgId = new AlgorithmID (ObjectID.Algorithms.id_mgf1);
		maskGenAlgId.setParameters (defaultHash.toASN1Object ());
		return maskGenAlgId;
	}
	
	
	/**
	* Returns the salt length.
	*
	* @return the salt length
	*/
	public int getSaltLength ()
	{
		// An unset salt length falls back to the SHA-1 output length, the same as the default
		// hash.
		if (this.saltLength != null) return this.saltLength.intValue();
		
		// the default salt length is the default hash output length (SHA-1 output is 20 octets)
		return 20;
	}
	
	
	/**
	* Returns the trailer field.
	*
	* @return the trailer field
	*/
	public int getTrailerField ()
	{
		if (this.trailerField != null) return this.trailerField.intValue();
		
		// the default trailer field is 1
		return 1;
	}
	
	
	/**
  * Returns an ASN1Object for this object.
	*
  * @return An ASN1Object for this object.
	*/
	public ASN1Object toASN1Object ()
	{
		// Only explicitly set fields are encoded, so an object left entirely at its defaults
		// encodes as an empty SEQUENCE.
		SEQUENCE params = new SEQUENCE ();
		
		// add an optional hash algorithm field
		if (this.hashAlgorithm != null)
		{
			// Each field is wrapped in an explicit context tag 0 to 3, matching the tags that
			// decode dispatches on.
			params.addComponent (new CON_SPEC (0, this.hashAlgorithm.toASN1Object ()));
		}
		
		// add an optional mask generation algorithm field
		if (this.maskGenAlgorithm != null)
		{
			params.addComponent (new CON_SPEC (1, this.maskGenAlgorithm.toASN1Object ()));
		}
		
		// add an optional salt length field
		if (this.saltLength != null)
		{
			params.addComponent (new CON_SPEC (2, new INTEGER (this.saltLength.intValue ())));
		}
		
		// add an optional trailer field
		if (this.trailerField != null)
		{
			params.addComponent (new CON_SPEC (3, new INTEGER (this.trailerField.intValue ())));
		}
		
		return params;
	}
	
	
	/**
  * Initialize this object from the given ASN.1 encoded data.
	*
	* The ASN.1 encoding must have the following format:
	* <P>
	* <BLOCKQUOTE><PRE>
	*      SEQUENCE {
	*		   hashAlgorithm      [0] AlgorithmIdentifier OPTIONAL,
	*		   maskGenAlgorithm   [1] AlgorithmIdentifier OPTIONAL,
	*		   saltLength         [2] Integer             OPTIONAL,
	*		   trailerField       [3] INTEGER             OPTIONAL
	* 	  }
	* 	</PRE></BLOCKQUOTE>
	*
  * @param obj An ASN.1 object containing the encoded data.
	*
	* @exception CodingException Thrown if the encoded data does not specify
	*                            RSA-PSS parameters.
	*/
  public void decode (ASN1Object obj)
                       throws CodingException
	{
		// Null input is rejected with IllegalArgumentException rather than CodingException.
		if (obj == null) throw new IllegalArgumentException ("'obj' cannot be null");
		
		// reinitialize all fields before decoding
		this.hashAlgorithm = null;
		this.maskGenAlgorithm = null;
		this.saltLength = null;
		this.trailerField = null;
		
  	// Any failure inside, including the CodingExceptions thrown below, is rewrapped with the
  	// decode-error prefix, so messages nest.
  	try
		{
			SEQUENCE params = null;
			
			// check that the object is a sequence
			try
			{
				// A non-SEQUENCE input fails the cast and is reported as a CodingException.
				params = (SEQUENCE)obj;
			}
			catch (Exception invalidType)
			{
				throw new CodingException ("RSASS-PSS-params must be a SEQUENCE");
			}
			
			// there must be no more than four components
			int count = params.countComponents ();
			// Each of tags 0 to 3 may appear at most once, so more than four components cannot be
			// valid. Zero components is accepted and leaves every default.
			if (count > 4) throw new CodingException ("too many components");
			
			// examine each component
			for (int i=0; i<count; i++)
			{
				// components must be explicity tagged in order to be selected
				CON_SPEC param = null;
				
				try
				{
					param = (CON_SPEC)params.getComponentAt (i);
				}
				catch (Exception e)
				{
					throw new CodingException ("components must be CON_SPECs");
				}
				
				// the context-specific tag identifies the field
				int paramTag = param.getAsnType ().getTag ();
				
				// Components may appear in any order. The fields cleared above act as "not yet
				// seen" markers for the duplicate checks.
				switch (paramTag)
				{
					case 0:

						// hash algorithm (primitive)
						if (this.hashAlgorithm != null)
							throw new CodingException ("structure contains multiple 'hashAlgorithm' components");
						
						try
						{
							// The validation message from setHashAlgorithm is carried into the
							// CodingException.
							this.setHashAlgorithm (new AlgorithmID ((ASN1Object)param.getValue ()));
						}
						catch (Exception invalid)
						{
							// setHashAlgorithm() has a detailed message
							throw new CodingException ("'hashAlgorithm': "+invalid.getMessage ());
						}
							
						break;
						
					case 1:
					
						// mask generation function (primitive)
						if (this.maskGenAlgorithm != null)
							throw new CodingException ("structure contains multiple 'maskGenAlgorithm' components");
						
						try
						{
							this.setMaskGenAlgorithm (new AlgorithmID ((ASN1Object)param.getValue ()));
						}
						catch (Exception invalid)
						{
							// setMaskGenAlgorithm() has a detailed message
							throw new CodingException ("'maskGenAlgorithm': "+invalid.getMessage ());
						}
							
						break;
						
					case 2:
					
						// salt length (primitive)
						if (this.saltLength != null)
							throw new CodingException ("structure contains multiple 'saltLength' components");
						
						BigInteger rawInteger = null;
						try
						{
							rawInteger = (BigInteger)((INTEGER)param.getValue ()).getValue ();
						}
						catch (Exception invalid)
						{
							throw new CodingException ("'saltLength' must be an INTEGER");
						}
						
						try
						{
							// BigInteger.intValue keeps only the low 32 bits of the INTEGER. The
							// value is never null here, so no hash-based default applies.
							this.setSaltLength (new Integer (rawInteger.intValue ()));
						}
						catch (Exception invalid)
						{
							// setSaltLength() has a detailed message
							throw new CodingException ("'saltLength': "+invalid.getMessage ());
						}
							
						break;
						
					case 3:
					
						// trailer field (primitive)
						if (this.trailerField != null)
							throw new CodingException ("structure contains multiple 'trailerField' components");
						
						// rawInteger is shared with the saltLength case because switch cases share
						// one scope.
						rawInteger = null;
						try
						{
							rawInteger = (BigInteger)((INTEGER)param.getValue ()).getValue ();
						}
						catch (Exception invalid)
						{
							throw new CodingException ("'trailerField' must be an INTEGER");
						}
						
						try
						{
							this.setTrailerField (new Integer (rawInteger.intValue ()));
						}
						catch (Exception invalid)
						{
							throw new CodingException ("'trailerField': "+invalid.getMessage ());
						}
							
						break;
						
					default:
					
						// only tags 0 to 3 are defined
						throw new CodingException ("invalid component tag '"+paramTag+"'");
				}
			}
		}
		catch (Exception ex)
		{
			throw new CodingException ("RSASS-PSS-params decode error - "+ex.getMessage ());
		}
  }
	
	
	// Convenience methods.
	
	
	public String toString()
	{
		// Shows only explicitly set fields. Defaults supplied by the getters do not appear.
		return ASN1.print (this.toASN1Object ());
	}

	
	/**
	 * A rejected hash leaves the field unchanged, and the checker's message gains a prefix.
	 */
	private void setHashAlgorithm (AlgorithmID hashAlgorithm)
	{
		try
		{
			RsaOperations.checkOaepPssDigestAlgorithm (hashAlgorithm);
		}
		catch (IllegalArgumentException ex)
		{
			throw new IllegalArgumentException ("Invalid hash algorithm: "+ex.getMessage ());
		}

		this.hashAlgorithm = hashAlgorithm;
	}
	
	
	private void setMaskGenAlgorithm (AlgorithmID maskGenAlgorithm)
	{
		try
		{
			this.checkMaskGenAlgorithm (maskGenAlgorithm);
		}
		catch (IllegalArgumentException ex)
		{
			throw new IllegalArgumentException ("Invalid mask generation algorithm: "+ex.getMessage ());
		}
		
		this.maskGenAlgorithm = maskGenAlgorithm;
	}
	
	
	/**
	 * A null value with a hash set becomes the digest output length. A null value without a hash
	 * stays null, so the getter returns 20. This method must run after setHashAlgorithm.
	 */
	private void setSaltLength (Integer saltLength)
	{
		// special case value means use the default
		if (saltLength == null && this.hashAlgorithm != null)
		{
			try
			{
				this.saltLength = new Integer (AlgorithmID.MessageDigestAlgs.getDigestLength (this.hashAlgorithm));
			}
			catch (NoSuchAlgorithmException ex)
			{
				// A digest without an available implementation is reported as
				// IllegalArgumentException, so constructors fail immediately.
				throw new IllegalArgumentException ("Unsupported hash algorithm; the algorithm parameters reference a digest algorithm for which an implementation does not exist ("+this.hashAlgorithm.toMessageString ()+"): "+ex.toString ());
			}
		}
		else
		{
			this.saltLength = saltLength;
		}
	}
	
	
	/**
	 * Any value is stored as given.
	 */
	private void setTrailerField (Integer trailerField)
	{
		this.trailerField = trailerField;
	}
	

	/**
	 * Null and non-MGF1 identifiers pass. MGF1 parameters must parse as an AlgorithmID and pass
	 * the hash check. Failures nest three messages deep.
	 */
	private void checkMaskGenAlgorithm (AlgorithmID maskGenAlgorithm)
	                                                      throws IllegalArgumentException
	{
		// a null mask generation algorithm means the default is used
		if (maskGenAlgorithm == null) return;
			
		ObjectID maskGenId = maskGenAlgorithm.getAlgorithm ();
		ASN1Object maskGenParams = maskGenAlgorithm.getParameters ();
		
		try
		{
			// only id-mgf1 parameters are checked
			if (!ObjectID.Algorithms.id_mgf1.equals (maskGenId))
			{
				// Other OIDs are accepted here, but MaskGenFunction.fromAlgorithmID accepts only
				// id-mgf1, so they fail when the mask function is created.
				return;
			}
			
			try
			{
				// id-mgf1 algorithm parameters must include an algorithm identifier
				AlgorithmID maskGenHashAlgId = null;
				try
				{
					maskGenHashAlgId = new AlgorithmID (maskGenParams);
					RsaOperations.checkOaepPssDigestAlgorithm (maskGenHashAlgId);
				}
				catch (CodingException invalid)
				{
					throw new IllegalArgumentException ("Algorithm parameters must be an ALGORITHM-IDENTIFIER: "+invalid.toString ());
				}
				catch (IllegalArgumentException invalid)
				{
					throw new IllegalArgumentException ("Algorithm parameters must be an ALGORITHM-IDENTIFIER in set OAEP-PSSDigestAlgorithms: "+invalid.toString ());
				}
			}
			catch (IllegalArgumentException ex)
			{
				throw new IllegalArgumentException ("Found mask generation function algorithm '"+maskGenId.getName ()+"' with invalid algorithm parameters: "+ex.getMessage ());
			}
		}
		catch (IllegalArgumentException ex)
		{
			throw new IllegalArgumentException ("ALGORITHM-IDENTIFIER is not an allowed mask generation function algorithm: "+ex.getMessage ());
		}
	}
	
	
	/**
	 * In every field, null means "not set, use the default", and null fields are left out of the
	 * encoding.
	 */
	private AlgorithmID hashAlgorithm;
	private AlgorithmID maskGenAlgorithm;
	private Integer saltLength;
	private Integer trailerField;
}
