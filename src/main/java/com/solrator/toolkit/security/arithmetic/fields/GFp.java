package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * This class can be used to create GFp fields, i.e. fields with p elements,
 * with p a prime, or the finite field Z(mod p). This class provides also
 * a method to compute the ASN.1-structure of this field.<P>
 *
 */

public class GFp
    implements Field
{

	/**
	 * Not checked for primality; GFpElement.multiplicativeInverse needs a prime for every nonzero
	 * element to have an inverse.
	 */
	private BigInteger prime;

	/**
	 * Creates a new GFp field with a given prime.
	 * 
	 * @param thePrime
	 *                The prime as a BigInteger.
	 */

	public GFp( BigInteger thePrime )
	{
		prime = thePrime;
	}

	/**
	 * Returns the zero element of the current field. The zero element is the
	 * element that added to any other element results in that other element.
	 * <P>
	 * i.e.: 0 + X = X
	 * 
	 */

	public FieldElement getZeroElement()
	{
		return new GFpElement( BigInteger.valueOf( 0 ), this );
	}

	/**
	 * Returns the one element of the current field. The one element is the
	 * element that multiplied by any other element results in that other element.
	 * <P>
	 * i.e.: 1 * X = X
	 *
	 */

	public FieldElement getOneElement()
	{
		return new GFpElement( BigInteger.valueOf( 1 ), this );
	}

	/**
	 * Returns the number of the elements in the current field as a BigInteger.
	 * 
	 */

	public BigInteger getNumberOfElements()
	{
		// For a prime field the element count equals the prime.
		return prime;
	}

	/**
	 * Built-in method, returns a string describing the current field type.
	 * 
	 */

	public String getFieldType()
	{
		return "prime field";
	}

	/**
	 * Returns an ASN.1 conform description of the current field. This can then
	 * be imported into other programs.
	 */

	public ASN1Object toASN1Object()
	{
		// Same layout that FieldFactory.getInstance reads back: SEQUENCE { PRIME_FIELD_OID,
		// INTEGER p }.
		SEQUENCE def = new SEQUENCE();

		def.addComponent( FieldFactory.PRIME_FIELD_OID ); // this is an
		 // OBJECTIDENTIFIER
		// that indicates that
		// all the following
		// is a prime field
		def.addComponent( new INTEGER( prime ) );

		// return the new created sequence; it's an ASN.1 representation
		// of the current field
		return def;
	}

	/**
	 * Used to check two GFp fields for equality. Tests if the given object is
	 * also an GFp-field and if it has the same prime as this Field.
	 * 
	 * @return The equality of the two fields
	 */

	@Override
	public boolean equals( Object otherGFp )
	{
		if( otherGFp instanceof GFp )
		{
			// otherGFp is an instance of GFp
			//  so then cast it to the right type
			GFp foreignGFp = (GFp) otherGFp;

			// Equality rests on the prime alone, and GFpElement uses this to decide whether two
			// elements may be combined.
			return (prime.equals( foreignGFp.getNumberOfElements() ));

		} // if
		else
			// otherGFp is not an instance of GFp
			return false;
	} // equals

	/**
	 * Returns a hash code consistent with equals, based on the prime alone.
	 */

	@Override
	public int hashCode()
	{
		return prime.hashCode();
	}

	/**
	 * Returns a String that represents this field. The Strings consists of the
	 * fieldtype and then the prime as hexadecimal number.
	 * 
	 */

	@Override
	public String toString()
	{
		return ("prime field, the prime is: " + prime.toString( 16 ));
	}

	/**
	 * Returns the bit length of the prime of the field.
	 * 
	 * @return The field size in bits.
	 */

	public int getFieldSize()
	{
		// For example, a prime of 7 gives 3.
		return (prime.bitLength());
	}

} // class GFp
