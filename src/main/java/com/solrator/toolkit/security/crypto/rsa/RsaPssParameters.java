package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
* This class provides a fully featured AlgorithmParameters implementation 
* for the RSA-PSS signature algorithm.
*/
public final class RsaPssParameters extends AlgorithmParametersSpi
{


	// Public protocol implementation methods.


	/**
	* Imports the specified RSA-PSS parameters and determines their
	* encoding scheme automatically.
	*
	* <P> The encoding scheme for this implementation is the ASN.1 DER.
	*
	* @param params the encoded RSA-PSS parameters.
	*
	* @exception IOException If params does not represent 
	* valid RSA-PSS parameters with the ASN.1 DER encoding.
	*
	* @exception IllegalArgumentException If params is null.
	*/
	protected void engineInit (byte[] params)
                            throws IOException
	{
		// The single-argument form always decodes as ASN.1 DER.
		this.engineInit (params, "ASN.1");
	}


	/**
	* Imports the specified RSA-PSS parameters and decodes them according
	* to the specified decoding scheme.
	*
	* <P> The only encoding scheme supported by this implementation is "ASN.1";
	* the ASN.1 DER is the preferred form.
	*
	* @param params the encoded RSA-PSS parameters.
	*
	* @param decodingMethod the name of the decoding scheme; e.g. "ASN.1".
	* This parameter is case insensitive.
	*
	* @exception IOException If params does not represent 
	* valid RSA-PSS parameters or if params is not available in the 
	* decodingMethod encoding scheme.
	*
	* @exception IllegalArgumentException If params is null.
	*/
	protected void engineInit (byte[] params, String decodingMethod)
	                             throws IOException
	{
		if (params == null)
			throw new IllegalArgumentException ("encoded parameters cannot be null");
		// The name is compared case-insensitively. A null decodingMethod fails this test and gives
		// IOException.
		if (!"ASN.1".equalsIgnoreCase(decodingMethod))
			throw new IOException ("Only the following encoding formats are supported "+"['ASN.1']");
		
		try
		{
			// Both DER parse errors and structure validation errors arrive as CodingException and
			// are reported as IOException.
			this.spec = new RsaPssParameterSpec (DerCoder.decode (params));
			return;
		}
		catch (CodingException invalidObject)
		{
			throw new IOException ("The encoded parameters do not represent DER encoded RSA-PSS parameters: "
				+invalidObject.toString());
		}
	}


	/**
	* Imports the parameters specified in paramSpec.
	*
	* @param paramSpec the parameters to import; it must be an instance of
	* RsaPssParameterSpec.
	*
	* @exception InvalidParameterSpecException If paramSpec is null or
	* inappropriate; e.g. it is not an instance of RsaPssParameterSpec.
	*/
	protected void engineInit (AlgorithmParameterSpec paramSpec)
                            throws InvalidParameterSpecException
	{
		if (paramSpec instanceof RsaPssParameterSpec)
		{
			// A copy is stored, so this object and the caller never share a spec instance. A null
			// paramSpec is not an instance and reaches the exception.
			this.spec = new RsaPssParameterSpec ((RsaPssParameterSpec)paramSpec);
			return;
		}
		
		throw new InvalidParameterSpecException ("Parameter must be an AesKeyWrapParameterSpec");
	}


	/**
	* Returns the parameters encoded in the ASN.1 DER encoding scheme.
	*
	* @return the parameters encoded using the ASN.1 DER encoding scheme.
	*
	* @exception IOException If there is an error in the ASN.1 encoding.
	*/
	protected byte[] engineGetEncoded ()
                           throws IOException
	{
		// Only explicitly set fields are encoded, so defaulted fields produce no components.
		return DerCoder.encode(spec.toASN1Object());
	}


	/**
	* Returns the parameters encoded according to the specified decoding scheme.
	*
	* <P> The only encoding scheme supported by this implementation is "ASN.1";
	* the ASN.1 DER is the preferred form.
	*
	* @param encodingMethod the name of the encoding scheme; e.g. "ASN.1".
	* This parameter is case insensitive.
	*
	* @return the parameters encoded.
	*
	* @exception IOException If there is an error in the ASN.1 encoding, or if
	* the decoding scheme is not supported by this implementation.
	*/
	protected byte[] engineGetEncoded (String encodingMethod)
                                        throws IOException
	{
		if (!"ASN.1".equalsIgnoreCase(encodingMethod))
			throw new IOException ("Only the following encoding formats are supported "+"['ASN.1']");
		
		return this.engineGetEncoded();
	}


	/**
	* Returns the parameter specification.
	*
	* @param paramSpecClass a RsaPssParameterSpec class.
	*
	* @return the parameters in the specified parameter specification.
	*
	* @exception InvalidParameterSpecException If paramSpecClass is null or
	* inappropriate, e.g. it is not assignable from RsaPssParameterSpec.
	*/
	protected AlgorithmParameterSpec engineGetParameterSpec (Class paramSpecClass)
	                                                                         throws InvalidParameterSpecException
	{
		// The spec class is loaded by name on first use and cached in specClass. Only
		// RsaPssParameterSpec or a subclass is accepted.
		if (paramSpecClass == null || !(specClass == null ? (specClass = loadClass("com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec")) : specClass).isAssignableFrom(paramSpecClass))
			throw new InvalidParameterSpecException ("Cannot convert to class "+paramSpecClass);
		
		// A copy is returned, so callers never hold the stored spec.
		return new RsaPssParameterSpec (this.spec);
	}


	/**
	* Returns a formatted string describing the parameters.
	*
	* @return a formatted string describing the parameters.
	*/
	protected String engineToString ()
	{
		StringBuffer buffer = new StringBuffer ();
		
		// The getters fill in defaults, so this text shows values that the encoding omits.
		buffer.append ("Hash Algorithm:           "+this.spec.getHashAlgorithm ().toMessageString ());
		buffer.append ("Mask Generation Function: "+this.spec.getMaskGenAlgorithm ().toMessageString ());
		buffer.append ("Salt Length:              "+this.spec.getSaltLength ());
		buffer.append ("Trailer Field:            "+this.spec.getTrailerField ());
		
		return buffer.toString ();
	}


	// Convenience methods.


	/**
	* Converts standard RSA-PSS parameters (digests given by name, MGF1 only) to an
	* RsaPssParameterSpec.
	*
	* @exception InvalidParameterSpecException If paramSpec is not a PSSParameterSpec or
	* names an unsupported digest or mask generation function.
	*/
	static RsaPssParameterSpec toRsaPssParameterSpec (AlgorithmParameterSpec paramSpec)
	                                                   throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof PSSParameterSpec))
			throw new InvalidParameterSpecException ("Parameter must be a PSSParameterSpec");
		PSSParameterSpec pss = (PSSParameterSpec)paramSpec;
		if (!"MGF1".equalsIgnoreCase (pss.getMGFAlgorithm ()))
			throw new InvalidParameterSpecException ("Unsupported mask generation function: " + pss.getMGFAlgorithm ());
		AlgorithmID hash = toDigestAlgorithm (pss.getDigestAlgorithm ());
		AlgorithmID maskGenHash = (pss.getMGFParameters () instanceof MGF1ParameterSpec)
			? toDigestAlgorithm (((MGF1ParameterSpec)pss.getMGFParameters ()).getDigestAlgorithm ()) : hash;
		AlgorithmID maskGen = new AlgorithmID (ObjectID.Algorithms.id_mgf1);
		maskGen.setParameters (maskGenHash.toASN1Object ());
		try
		{
			return new RsaPssParameterSpec (hash, maskGen, Integer.valueOf (pss.getSaltLength ()),
				Integer.valueOf (pss.getTrailerField ()));
		}
		catch (IllegalArgumentException e)
		{
			throw new InvalidParameterSpecException (e.getMessage ());
		}
	}


	private static AlgorithmID toDigestAlgorithm (String name) throws InvalidParameterSpecException
	{
		String n = name.toUpperCase ().replace ("-", "");
		AlgorithmID id = "SHA1".equals (n) || "SHA".equals (n) ? AlgorithmID.MessageDigestAlgs.id_sha1
			: "SHA224".equals (n) ? AlgorithmID.MessageDigestAlgs.id_sha224
			: "SHA256".equals (n) ? AlgorithmID.MessageDigestAlgs.id_sha256
			: "SHA384".equals (n) ? AlgorithmID.MessageDigestAlgs.id_sha384
			: "SHA512".equals (n) ? AlgorithmID.MessageDigestAlgs.id_sha512 : null;
		if (id == null)
			throw new InvalidParameterSpecException ("Unsupported digest algorithm: " + name);
		return (AlgorithmID)id.clone ();
	}


	static Class loadClass (String className)
	{
		try
		{
			return Class.forName (className);
		}
		catch (ClassNotFoundException cnfe)
		{
			// A missing class surfaces as an Error rather than a checked exception.
			throw new NoClassDefFoundError (cnfe.getMessage ());
		}
	}
	
	
	static Class specClass;
	
	
	private RsaPssParameterSpec spec;
}
