package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * The interface for all field implementations used in this package. <P>
 *
 */

public interface Field
{

	/**
	 * Returns the zero element of this field.
	 */

	public FieldElement getZeroElement();

	/**
	 * Returns the one element of this field.
	 */

	public FieldElement getOneElement();

	/**
	 * Returns the number of the elements in the current field as a BigInteger.
	 */

	public BigInteger getNumberOfElements();

	/**
	 * Returns a string that gives the type of this field. an example of this would be "prime field".
	 */

	public String getFieldType();

	/**
	 * Returns an ASN.1-Object representing this field.
	 */

	public ASN1Object toASN1Object();

	/**
	 * Used to check two fields for equality.
	 *
	 * @return The equality of the fields.
	 */

	public boolean equals( Object other );

	/**
	 * Returns a string representation of this field.
	 */

	public String toString();

	/**
	 * Returns the field size in bits.<P> <i>Note</i>: This method is necessary, as elements of some field
	 * implementations do not support method getBigInteger().
	 * 
	 * @see #getNumberOfElements
	 */

	public int getFieldSize();
}
