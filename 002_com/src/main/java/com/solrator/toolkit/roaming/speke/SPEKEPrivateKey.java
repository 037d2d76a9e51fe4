package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PrivateKey;

/**
 * The SPEKE private key. This only contains the scalar value and SPEKE parameters which are unique to this key.
 *
 */

public class SPEKEPrivateKey implements PrivateKey
{

	/**
	 * R is the private exponent; the matching public value is s^R mod p.
	 */
	private BigInteger rValue; //a.k.a. R
	private SPEKEParameterSpec params;

	/**
	 * Creates a new <code>SPEKEPrivateKey</code> object with the specified private value and SPEKE parameters.
	 * 
	 * @param rValue - the algorithm's private random value R
	 * @param params - the SPEKE parameters
	 */
	public SPEKEPrivateKey( BigInteger rValue, SPEKEParameterSpec params )
	{
		this.rValue = rValue;
		this.params = params;
	}

	/**
	 * Returns the algorithm's private random value R
	 * 
	 * @return the private random value
	 */
	public BigInteger getR()
	{
		return rValue;
	}

	/**
	 * Gets the SPEKE parameters (spec) used to generate this key.
	 * 
	 * @return - a parameter specification
	 */
	public SPEKEParameterSpec getParams()
	{
		return params;
	}


	/*
	 * Getters - for PrivateKey interface
	 */
	public String getAlgorithm()
	{
		return "SPEKE";
	}

	public byte[] getEncoded()
	{
		// No encoded form exists, so getEncoded and getFormat both return null.
		return null;
	}

	public String getFormat()
	{
		return null;
	}

	/**
	 * Returns a string representation of the key's contents.
	 * 
	 * @return the string
	 */
	@Override
	public String toString()
	{
		String retString = "";

		// The value of R is not printed.
		retString += "R: <hidden>\n";
		retString += params.toString() + "\n";

		return retString;
	}
}
