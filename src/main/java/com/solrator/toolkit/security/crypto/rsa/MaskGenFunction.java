package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ObjectID;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;

/**
* The mask generation function required for the PSS and OAEP padding schemes.
*/
abstract class MaskGenFunction
{


	/**
	* @see RsaPssParameterSpec#getMaskGenAlgorithm
	*/
	static MaskGenFunction fromAlgorithmID (AlgorithmID aid)
	                                         throws NoSuchAlgorithmException,
	                                                InvalidAlgorithmParameterException
	{
		// Stays null when aid is null, so the message below reports 'null'.
		ObjectID id = null;

		if (aid != null)
		{
			id = aid.getAlgorithm ();
			
			if (ObjectID.Algorithms.id_mgf1.equals (id))
			{
				// The raw MGF1 parameters are passed on, so Mgf1 handles them.
				return new Mgf1 (aid.getParameters ());
			}
		}

		// Only id-mgf1 is supported, and a null aid is reported the same way.
		throw new NoSuchAlgorithmException ("Unsupported mask generation function: Found '"+((id == null) ? null : id.getName ())+"', Allowed ['id-mgf1']");
	}


	/**
	* An implementation-independent method to generate the PSS or OAEP mask.
	*
	* @exception IllegalArgumentException If seed is null or maskLength is
	*                                     negative.
	*/
	final byte[] generateMask (byte[] seed, int maskLength)
	{
		// A maskLength of zero gives an empty mask, and computeMask is still called.
		if (seed == null || maskLength < 0)
			throw new IllegalArgumentException ("Bad arguments");

		byte[] mask = new byte [maskLength];

		this.computeMask (seed, 0, seed.length, mask, 0, mask.length);

		return mask;
	}


	/**
	* An implementation-independent method to generate the PSS or OAEP mask.
	*
	* @exception IllegalArgumentException If any of the provided arguments are
	*                                     invalid.
	*/
	final void maskInto
	(byte[] seed, byte[] maskBuf, int maskOff, int maskLen)
	{
		// The bound uses subtraction, so maskOff + maskLen cannot overflow. A maskOff past the
		// array end fails unless maskLen is 0 and maskOff equals the length.
		if (seed == null || maskBuf == null || maskOff < 0 || maskLen < 0 || maskLen > (maskBuf.length - maskOff))
			throw new IllegalArgumentException ("Bad arguments");

		this.computeMask (seed, 0, seed.length, maskBuf, maskOff, maskLen);
	}


	/**
	* An implementation-independent method to generate the PSS or OAEP mask.
	*
	* @exception IllegalArgumentException If any of the provided arguments are
	*                                     invalid.
	*/
	final void maskRange
	(byte[] seedBuf, int seedOff, int seedLen, byte[] maskBuf, int maskOff,
	 int maskLen)
	{
		// The seed range is checked the same way as the mask range, by subtraction to avoid int
		// overflow.
		if (seedBuf == null || seedOff < 0 || seedLen < 0 || seedLen > (seedBuf.length  - seedOff) || maskBuf == null || maskOff < 0 || maskLen < 0 || maskLen > (maskBuf.length - maskOff))
			throw new IllegalArgumentException ("Bad arguments");

		this.computeMask (seedBuf, seedOff, seedLen, maskBuf, maskOff, maskLen);
	}


	/**
	* An implementation-specific method to generate the PSS or OAEP mask.
	*
	* The arguments provided to this method by the methods above have already
	* been checked; the mask for the seed given by seedOff and seedLen in
	* seedBuf is produced into maskLen bytes of maskBuf starting at maskOff.
	*/
	abstract void computeMask (byte[] seedBuf, int seedOff, int seedLen, byte[] maskBuf, int maskOff, int maskLen);
}
