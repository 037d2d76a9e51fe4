package com.solrator.toolkit.roaming.speke;

import java.math.BigInteger;
import java.security.PublicKey;

/**
 * The SPEKE public key. This only contains the scalar value and SPEKE parameters which are unique to this key.
 * 
 */
public class SPEKEPublicKey
	implements PublicKey
{

	/**
	 * Q has to lie strictly between 1 and p-1 to be accepted by SPEKEKeyAgreement.engineDoPhase.
	 */
	private BigInteger qValue;
	private SPEKEParameterSpec params;
	
	/**
	 * Creates a new <code>SPEKEPublicKey</code> object with the specified public value and SPEKE parameters.
	 * 
	 * @param qValue - the algorithm's public value Q
	 * @param params - the SPEKE parameters
	 */
	public SPEKEPublicKey( BigInteger qValue, SPEKEParameterSpec params )
	{
		this.qValue = qValue;
		this.params = params;
	}

	/**
	 * Returns the algorithm's public value Q
	 * 
	 * @return the public value
	 */
	public BigInteger getQ()
	{
		return qValue;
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
	 * Getters - for PublicKey interface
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

		// Printed in hexadecimal, followed by the parameters.
		retString += "Q: " + qValue.toString( 16 ) + "\n";
		retString += params.toString() + "\n";

		return retString;
	}

}
