/*
 * Wraps a single string as a typed attribute whose type is the oid below and whose value is that
 * string encoded as a UTF8String. Building from a string encodes the value at once. Building from
 * an ASN1Object goes through decode, which lets the superclass split type and value and then reads
 * the string back out. toASN1Object emits a two-element SEQUENCE of type then value, and toString
 * prints that structure.
 */
package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * Authenticator ::= UTF8String
 */
public class Authenticator extends AttributeTypeAndValue
									implements ASN1Type {

	/* -----------------------------------------------------------
     * ASN.1 definition of the Authenticator
     * ----------------------------------------------------------- */
	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.2");

	/* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */

	private String authenticator;

	/* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

	public Authenticator(String authenticator) {
		if (authenticator == null) {
			throw new IllegalArgumentException(
				"Authenticator - 'authenticator' cannot be null");
		}
		// The string must be stored before encodeValue runs, because encodeValue reads this field
		// to build m_value.
		this.authenticator	= authenticator;
		this.m_type		= oid;
		this.m_value		= this.encodeValue();
	}

	/**
	 * All parsing happens in decode, so an object built here holds whatever string the encoded
	 * value carried.
	 */
	public Authenticator(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
	public String getAuthenticator() {
		return this.authenticator;
	}

	/**************************************************************/
    /**
     * Parses an ASN1 component.
     * @param ai_obj The ASN1 component to parse
     *
     * @exception CodingException occurs if an error is detected.
     */
    public void decode(ASN1Object ai_obj) throws CodingException {

		super.decode(ai_obj);
		try {
			// Reads m_value as left by super.decode; a value of any other ASN.1 type fails the
			// cast and is reported as a CodingException instead of a ClassCastException.
			this.authenticator = ((UTF8String)this.m_value).toString();
		}
		catch(Exception e) {
			throw new CodingException(
				"Authenticator decode error - Authenticator must be a UTF8String");
		}
    }

	/**************************************************************/
	public ASN1Object toASN1Object() {

        // The output is SEQUENCE { type, value }, so the type OID always comes first.
        SEQUENCE seq = new SEQUENCE();

		seq.addComponent(this.m_type);
		seq.addComponent(this.m_value);
		return seq;
	}

	/**************************************************************/
	public String toString() {
		return ASN1.print(this.toASN1Object());
	}

	/* -----------------------------------------------------------
     * Encoding methods
     * ----------------------------------------------------------- */
	/**
	 * Encode the value of this Authenticator.
	 * The value parameter : authenticator.
	 */
	private ASN1Object encodeValue() {
		return new UTF8String(this.authenticator);
	}
}
