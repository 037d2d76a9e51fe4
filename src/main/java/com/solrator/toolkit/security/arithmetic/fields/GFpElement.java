package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * This class represents an element of a finite field. Elements of this type
 * can be added, subtracted, multiplied, and exponentiated, and multiplicative
 * inverses can be calculated.
 * <P>
 * <STRONG> <I>Note</I>: All elements of this type <I>have to</I>
 * be immutable. This means that all operations on this type of element have to result
 * in a new GFpElement Object reference. The caller can not directly
 * change the value of the element via this class or some of its subclasses,
 * he has to create a new element to achieve this.</STRONG>
 *<P>
 * 
 */

public class GFpElement implements FieldElement
{
  /**
   * After construction value always lies in [0, modulus), and the fields are set only in the
   * constructor, which keeps elements immutable.
   */
  private BigInteger value;

	private BigInteger modulus;

	private GFp field;

	static BigInteger zero = BigInteger.valueOf( 0 );

	static BigInteger one = BigInteger.valueOf( 1 );


	/**
	 * Creates a new element with a given BigInteger of a given Field. Throws
	 * an exception if the given field is not a GFp field.
	 * 
	 * @param number
	 *                        The represented number of this element.
	 * @param theField
	 *                        The field that this new element belongs to.
	 * @exception IllegalArgumentException
	 *                        When theField isn't a GFpField
	 */

	public GFpElement( BigInteger number, Field theField )
			throws IllegalArgumentException
	{
		// Other Field implementations are rejected even when they have the same number of
		// elements.
		if( !(theField instanceof GFp) )
			throw new IllegalArgumentException(
					"The given field is not of the right type." );

		field = (GFp) theField;
		modulus = field.getNumberOfElements();

		// mod gives 0 <= value < modulus for any sign of number, so -3 in GF(7) becomes 4; it
		// throws ArithmeticException if the modulus is not positive.
		value = number.mod( modulus );

		if( value.compareTo( zero ) == -1 )
			// make sure the value is not negative
			value = value.add( modulus );

	}

	/**
	 * Returns the field of this element.
	 */

	public Field getField()
	{
		return field;
	}

	/**
	 * Returns the element as a BigInteger. <P>Please note that <I>all</I> implementations
	 * of fields do not necessarily supply this method.
	 * 
	 * @return This' IntElement in BigInteger form.
	 */

	public BigInteger getBigInteger()
	{
		return value;
	}

	/**
	 * Adds A to this element and returns the result as a new element.
	 * <P>
	 * <STRONG>Note: </STRONG> if A is not an element of the field this
	 * element is currently an element of, the operation is aborted.
	 * <P>
	 * <STRONG> <I>Note</I>: All elements of this type <I>have to</I>
	 * be immutable. This means that all operations on this type of element have to result
	 * in a new GFpElement Object reference. The caller can not directly
	 * change the value of the element via this class or some of its subclasses,
	 * he has to create a new element to achieve this.</STRONG>
	 * 
	 * @return A new element being the result of the plus-calculation as an
	 *         Object.
	 */

	public FieldElement add( FieldElement A )
			throws IllegalArgumentException
	{
		BigInteger intA = null;

		// check if this is an element of the same field as A
		Field fieldA = A.getField();

		// Fields match by prime only, and an element of another Field implementation is rejected
		// here.
		if( field.equals( fieldA ) )
		// its the same field
		{
			intA = A.getBigInteger();

		} // if
		else
		// it's not the same field
			throw new IllegalArgumentException(
					"Can't add elements if they are not in the same field." );

		// now that we have the two elements as BigInteger do the actual
		// computation now
		BigInteger result = value.add( intA );

		// The constructor reduces the sum: in GF(7), 5 + 4 = 9 becomes 2.
		return new GFpElement( result, field );

	} // add

	/**
	 * Subtracts A from this element and returns the result as a new element.
	 * <P>
	 * <STRONG>Note: </STRONG> if A is not an element of the field this
	 * element is currently an element of, the operation is aborted.
	 * <P>
	 * <STRONG> <I>Note</I>: All elements of this type <I>have to</I>
	 * be immutable. This means that all operations on this type of element have to result
	 * in a new GFpElement Object reference. The caller can not directly
	 * change the value of the element via this class or some of its subclasses,
	 * he has to create a new element to achieve this.</STRONG>
	 * 
	 * @return A new element being the result of the minus-calculation.
	 */

	public FieldElement subtract( FieldElement A )
			throws IllegalArgumentException
	{
		BigInteger intA = null;

		// check if this is an element of the same field as A
		Field fieldA = A.getField();

		if( field.equals( fieldA ) )
		// its the same field
		{
			intA = A.getBigInteger();

		} // if
		else
		// it's not the same field
			throw new IllegalArgumentException(
					"Can't substract elements as they are not in the same field." );

		// now that we have the two elements as BigInteger do the actual
		// computation now
		BigInteger result = value.subtract( intA );

		// The constructor reduces a negative difference: in GF(7), 2 - 5 = -3 becomes 4.
		return new GFpElement( result, field );
	} // subtract

	/**
	 * Computes the multiplicative inverse of this element modulo the prime.
	 * <P>
	 * <STRONG> <I>Note</I>: All elements of this type <I>have to</I>
	 * be immutable. This means that all operations on this type of element have to result
	 * in a new GFpElement Object reference. The caller can not directly
	 * change the value of the element via this class or some of its subclasses,
	 * he has to create a new element to achieve this.</STRONG>
	 * 
	 * @return A new element being the multiplicative inverse.
	 * @exception ArithmeticException if this element is zero
	 */

	public FieldElement multiplicativeInverse() throws ArithmeticException
	{

		BigInteger result;

		//check if this is zero itself - if yes then abort now
		if( value.equals( zero ) )
			throw new ArithmeticException(
					"Can't compute an multiplicative inverse for zero." );

		else
			result = value.modInverse( modulus );

		// In GF(7) the inverse of 3 is 5, since 3 * 5 = 15 = 1 mod 7. modInverse throws
		// ArithmeticException when value and modulus share a factor, which a prime modulus rules
		// out for nonzero values.
		return new GFpElement( result, field );
	}

	/**
	 * Multiplies A with this and returns the new element as a new Object
	 * <P>
	 * <STRONG>Note: </STRONG> if A is not an element of the field this
	 * element is currently an element of, the operation is aborted.
	 * <P>
	 * <STRONG> <I>Note</I>: All elements of this type <I>have to</I>
	 * be immutable. This means that all operations on this type of element have to result
	 * in a new GFpElement Object reference. The caller can not directly
	 * change the value of the element via this class or some of its subclasses,
	 * he has to create a new element to achieve this.</STRONG>
	 * 
	 * @return A new element being the result of the multiplication as an
	 *         Object.
	 * @exception IllegalArgumentException
	 *                            when A is not an element of a comperable
	 *                            field to this' field.
	 *               
	 */

	public FieldElement multiply( FieldElement A )
			throws IllegalArgumentException
	{
		BigInteger intA = null;

		Field fieldA = A.getField();

		if( field.equals( fieldA ) )
		{
			intA = A.getBigInteger();

		}
		else
			throw new IllegalArgumentException(
					"Can't multiply elements as they are not in the same field." );

		BigInteger result = value.multiply( intA );

		// The constructor reduces the product: in GF(7), 3 * 5 = 15 becomes 1.
		return new GFpElement( result, field );

	}

	/**
	 * Raises the current number to the power 'a' in the current field.
	 * <P>
	 * <STRONG> <I>Note</I>: All elements of this type <I>have to</I>
	 * be immutable. This means that all operations on this type of element have to result
	 * in a new GFpElement Object reference. The caller can not directly
	 * change the value of the element via this class or some of its subclasses,
	 * he has to create a new element to achieve this.</STRONG>
	 * 
	 * @return A new element being the result of the exponentiation as an
	 *         Object.
	 */
	public FieldElement exponentiate( BigInteger a )
	{
		// do the actual computation using BigInteger's modPow
		BigInteger result = value.modPow( a, modulus );
		// modPow returns an already reduced result; 3^2 = 9 gives 2 in GF(7). A negative exponent
		// raises the inverse instead and throws ArithmeticException for zero.
		return new GFpElement( result, field );

	} // exponentiate

	/**
	 * Returns an ASN.1 conform description of the current element. This can
	 * then be imported into other programs.
	 */

	public ASN1Object toASN1Object()
	{

		// The encoding is the unsigned big-endian magnitude: 128 gives 00 80 from toByteArray and
		// is stored as the single byte 80.
		byte[] byteArray = value.toByteArray();

		// toByteArray may prepend a zero sign byte - remove it
		if( byteArray[0] == 0 )
		{
			// remove the first byte
			byte[] clearedArray = new byte[byteArray.length - 1];
			// Only one leading byte is dropped, which is all toByteArray prepends for a
			// non-negative value.
			System.arraycopy( byteArray, 1, clearedArray, 0, clearedArray.length );

			// now overwrite the current byte array with the clean result
			byteArray = clearedArray;
		}

		return new OCTET_STRING( byteArray );

	}

	/**
	 * A test of equality: tests if A is an element of the same field and if
	 * A's and this' value and field are equal.
	 * 
	 * @return The equality of the two elements.
	 */
	@Override
	public boolean equals( Object otherGFpElement )
	{
		if( otherGFpElement instanceof GFpElement )
		// if obj is an GFpElement
		{
			GFpElement foreignGFpElement = (GFpElement) otherGFpElement;

			Field foreignField = foreignGFpElement.getField();

			if( foreignField.equals( field ) )
			// and if it is from the same field
			{
				BigInteger foreignValue = foreignGFpElement.getBigInteger();
				// Values are reduced on construction, so a direct comparison is enough; 9 and 2
				// built in GF(7) compare equal.
				if( value.compareTo( foreignValue ) == 0 )
					return true;
				else
					return false;

			} // if
			else
			// not the same field
				return false;

		} // if
		else
		// obj is not a GFpElement
			return false;

	} // equals

	/**
	 * Returns a hash code that is consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		return value.hashCode();

	} // hashCode

	/**
	 * Returns a String that represents this element (the number and the field).
	 * The number is represented as hexadecimal number.
	 * 
	 */
	@Override
	public String toString()
	{
		String result = "";
		result += "Number is: " + value.toString( 16 ) + "\n";
		result += "Field is: " + field.toString();
		return result;

	} // toString

} // class GFpElement
