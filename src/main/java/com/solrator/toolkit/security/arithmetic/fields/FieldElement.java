package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * The interface for all element implementations used in this package. <P>
 *
 */

public interface FieldElement
{

	/**
	 * Returns the current field of this element.
	 */

	public Field getField();

	/**
	 * Returns A plus this element as a new field element.
	 */

	public FieldElement add( FieldElement A ) throws IllegalArgumentException;

	/**
	 * Returns This element minus A as a new field element.
	 */

	public FieldElement subtract( FieldElement A ) throws IllegalArgumentException;

	/**
	 * Returns A times this element as a new field element.
	 */

	public FieldElement multiply( FieldElement A ) throws IllegalArgumentException;

	/**
	 * Computes the multiplicative inverse of this element.
	 *
	 * @return The multiplicative inverse.
	 */

	public FieldElement multiplicativeInverse() throws ArithmeticException;

	/**
	 * Computes the A-th power of this element and returns it as a field element.
	 *
	 * @param A The exponent.
	 *
	 * @return The result of the exponentiation.
	 */

	public FieldElement exponentiate( BigInteger A );

	/**
	 * A test of equality: tests if A is an element of an equal field and if A's value is equal to this element's value.
	 * Two elements are considered as equal, if they are elements of the same field and their values are equal.
	 *
	 * @return The equality of the two elements.
	 */

	public boolean equals( Object A );

	/**
	 * Returns a BigInteger that represents the element. The element can also be output through toASN1Object and
	 * toString. Please note that some field implementations may not supply this function; in this case, use
	 * <bold>toString()</bold> or <bold>toASN1Object()</bold> to view the value of an element.
	 *
	 * @return This' Element in BigInteger form.
	 *
	 *@see #toString
	 *@see #toASN1Object
	 */

	public BigInteger getBigInteger();

	/**
	 * Returns an ASN1Object that represents the Element internally.
	 *
	 * @return An ASN1Object representation of the Element
	 *
	 *@see #getBigInteger
	 *@see #toString
	 */

	public ASN1Object toASN1Object();

	/**
	 * Returns a string representation of this element. This is the intended alternative to
	 * <STRONG>getBigInteger</STRONG> for field implementations that do not permit direct access to the internal
	 * integer representation.
	 *
	 * @return A String which represents the Element.
	 *
	 *@see #getBigInteger
	 *@see #toASN1Object
	 */

	public String toString();

}
