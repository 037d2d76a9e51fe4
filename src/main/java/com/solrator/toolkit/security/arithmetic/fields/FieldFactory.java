package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * A simple factory to generate fields of given ASN.1 type. The
 * following OIDs are supported:
 * <P>
 * <STRONG>Prime Fields
 * </STRONG>
 * <UL>
 * <LI>1.2.840.10045.1.1
 * </UL>
 *<STRONG>General Characteristic-Two Fields</STRONG>
 * <UL>
 * <LI>1.2.840.10045.1.2.3.2 (Trinomial Basis)
 * <LI>1.2.840.10045.1.2.3.3 (Pentanomial Basis)
 * </UL>
 * <I>Note</I>: Gaussian normal basis are currently not supported.<P>
 */


public class FieldFactory
{
	/**
	 * OID for prime fields.
	 */
	public static ObjectID PRIME_FIELD_OID = new ObjectID( "1.2.840.10045.1.1" );

	/**
	 * OID for binary fields.
	 */
	public static ObjectID CHARACTERISTIC_TWO_FIELD_OID = new ObjectID( "1.2.840.10045.1.2" );

	/**
	 * OID for Gaussian normal basis parameters.
	 */
	public static ObjectID GN_BASIS_OID = new ObjectID( "1.2.840.10045.1.2.3.1" );

	/**
	 * OID for trinomial basis parameters.
	 */
	public static ObjectID TP_BASIS_OID = new ObjectID( "1.2.840.10045.1.2.3.2" );

	/**
	 * OID for pentanomial basis parameters.
	 */
	public static ObjectID PP_BASIS_OID = new ObjectID( "1.2.840.10045.1.2.3.3" );

	/**
	 * Generates a new field of the kind specified in the ASN1Object.
	 * 
	 * @param object an ASN1Object that represents the desired field
	 * @exception CodingException when object can not be parsed
	 * @exception IllegalArgumentException not supported or invalid parameters
	 * 
	 */

	public static Field getInstance( ASN1Object object )
		throws CodingException
	{
		// Expected layout is SEQUENCE { field-type OID, parameters }.
		if( !(object.isA( ASN.SEQUENCE )) )
			throw new CodingException( "not a field" );

		Field field = null;
		ASN1Object type;

		// get field type (prime field or general characteristic-2 field)
		type = ((SEQUENCE) object).getComponentAt( 0 );
		if( !(type.isA( ASN.ObjectID )) )
			throw new CodingException( "field parameter type missing" );

		// parse object id
		ASN1Object value = ((SEQUENCE) object).getComponentAt( 1 );
		// A prime field's parameter is the INTEGER p itself.
		if( ((ObjectID) type).equals( PRIME_FIELD_OID ) )
		// prime field
		{
			if( value.getAsnType().equals( ASN.INTEGER ) )
			{
				BigInteger p = (BigInteger) ((INTEGER) value).getValue();
				field = new GFp( p );
			}
			else
				throw new CodingException( "wrong field parameter" );

		} // if
		else if( ((ObjectID) type).equals( CHARACTERISTIC_TWO_FIELD_OID ) )
		// characteristic-2 field
		{
			// Characteristic-two parameters are SEQUENCE { m, basis OID, basis parameters }, where
			// m is the degree of the polynomial.
			if( value.isA( ASN.SEQUENCE ) && (value.countComponents() == 3) )
			{
				ASN1Object p = value.getComponentAt( 0 );
				if( !p.isA( ASN.INTEGER ) )
					throw new CodingException( "wrong field parameter format" );

				BigInteger pp = (BigInteger) p.getValue();

				ASN1Object basis = value.getComponentAt( 1 );
				if( !basis.isA( ASN.ObjectID ) )
					throw new CodingException( "field parameter OID missing" );

				if( basis.equals( GN_BASIS_OID ) )
					// Gaussian normal basis
					throw new IllegalArgumentException( "GNB not supported" );

				// else polynomial basis -> now construct the irreducible polynomial
				BigInteger c = BigInteger.valueOf( 1 );
				BigInteger irreducible_pp;

				// create the irreducible polynomial as big integer
				irreducible_pp = c.shiftLeft( pp.intValue() ).add( c );

				if( basis.equals( TP_BASIS_OID ) )
				// trinomial basis
				{
					ASN1Object parameter = value.getComponentAt( 2 );
					if( !parameter.isA( ASN.INTEGER ) )
						throw new CodingException( "invalid trinomial parameter" );

					irreducible_pp = irreducible_pp.setBit( ((BigInteger) parameter.getValue()).intValue() );

				} // if
				else if( basis.equals( PP_BASIS_OID ) )
				// pentanomial basis
				{
					ASN1Object parameter = value.getComponentAt( 2 );
					if( !parameter.isA( ASN.SEQUENCE ) || (parameter.countComponents() != 3) )
						throw new CodingException( "invalid pentanomial parameter" );

					// Visits indices 0, 1 and 2, setting one bit for each middle term of x^m +
					// x^k3 + x^k2 + x^k1 + 1.
					for( int i = -1; ++i < 3; )
					// assume exactly three components with none equal to zero
					{
						ASN1Object k = parameter.getComponentAt( i );
						if( !k.isA( ASN.INTEGER ) )
							throw new CodingException( "invalid pentanomial parameter" );

						irreducible_pp = irreducible_pp.setBit( ((BigInteger) k.getValue()).intValue() );
					}

				} // else if
				else
				{
					throw new CodingException( "unknown polynomial type" );
				}

				// The polynomial is passed as a BigInteger with one bit per coefficient.
				field = new PolynomialField( irreducible_pp );

			} // if
			else
			{
				throw new CodingException( "wrong field parameters" );
			}
		} // else if
		else
		{
			throw new CodingException( "unknown field parameters" );
		}

		return field;

	} // getInstance

} // class FieldFactory
