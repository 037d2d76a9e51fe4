package com.solrator.toolkit.security.spec;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;

/**
 * A Specification of the following ASN.1 Syntax for MAC Parameters for MAC algorithms
 *     <pre>
 *  <FONT color="blue">DES-MAC-Parameter</FONT> ::= INTEGER
 *  </pre>
 *  
 */
public class MacParameterSpec implements AlgorithmParameterSpec,
                                         ASN1Type 
{


    /**
     * MAC Lengthin bits 
     */
    private int length;

    /**
     * Constructs a default MAC parameter spec object with 64 bits MAC length.
     */
    public MacParameterSpec()
    {

	// The default MAC length is 64 bits.
	setLength(64);

    }


    /**
     * Constructs a MAC specification with specified length of the MAC
     *
     * @param  length      - The length of the MAC in bits.
     */
    public MacParameterSpec(int length) 
    {
	setLength(length);
    }

      
    /**
     * Construct a new INSTANCE of <code>MacParameterSpec</code> with the specified
     * <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                The <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                If the <code>ASN1Object</code> does not represent
     *                                            a valid MacParameterSpec
     *
     */

    public MacParameterSpec(ASN1Object obj)
	throws CodingException
    {
	decode(obj);
    }
  

    /**
     * Returns the length of the MAC in bits. 
     *
     * @return  The length of the MAC in bits.
     */

    public int getLength() 
    {

	return(length);

    }

    /**
     * Sets the length of the MAC in bits.
     *
     * @param  length The length of the MAC in bits.
     */

    public void setLength(int length)
    {
	// There is no range check; any int is stored as given.
	this.length = length;
    }


    /**
     * Reset this object with the specified <code>ASN1Object</code>.
     * <p>
     *
     * @param  obj                                the <code>ASN1Object</code> to decode.
     *
     * @exception  CodingException                if the <code>ASN1Object</code> does not represent a valid
     *                                            MacParameterSpec.
     *
     */

    public void decode(ASN1Object obj)
	throws CodingException
    {
	// A null object throws IllegalArgumentException, not CodingException.
	if (obj == null)
	{ throw new IllegalArgumentException("'obj' cannot be null"); }

	try
        {
	    // The parameter is a bare INTEGER, not a SEQUENCE. intValue keeps only the low 32 bits, so
	    // a wider value is truncated rather than rejected.
	    try
	    { setLength(((BigInteger) ((INTEGER) obj).getValue()).intValue()); }
	    catch (Exception e)
	    { 
		throw(new CodingException("must be an INTEGER")); 
	    }
	}
	catch (Exception e)
	{
	    // Rewrapped with a common prefix, for example "MacParameter decode error - must be an
	    // INTEGER".
	    throw(new CodingException("MacParameter decode error - " + e.getMessage()));
	}
    }
  
  
    /**
     * Get the <code>ASN1Object</code> representation of this object.
     * <p>
     *
     * @return  The <code>ASN1Object</code> representing this object.
     *
     */

    public ASN1Object toASN1Object()
    {
	// Encoded as a bare INTEGER, which is the form decode reads back.
	return(new INTEGER(this.length));
    }


    /**
     * Get a string representation of this object.
     * <p>
     *
     * @return  The string representation of this object.
     */

    public String toString()
    {
	return(ASN1.print(toASN1Object()));
    }
}
