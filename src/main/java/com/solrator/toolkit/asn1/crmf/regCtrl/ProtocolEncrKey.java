/*
 * Carries a public key as a typed attribute whose value is the key's own encoded form parsed into
 * an ASN.1 tree. The constructor stores the key, then encodeValue runs the key's encoded bytes
 * through DerCoder to get m_value; any failure there becomes an IllegalArgumentException. decode
 * goes the other way, letting PublicKeyInfo rebuild a PublicKey from m_value. toASN1Object and
 * toString expose the type and value as a two-element SEQUENCE.
 */
package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.PublicKeyInfo;

import java.security.PublicKey;

/**
 * ProtocolEncrKey ::= SubjectPublicKeyInfo
 */
public class ProtocolEncrKey extends AttributeTypeAndValue
									implements ASN1Type {

	/* -----------------------------------------------------------
     * ASN.1 definition of the ProtocolEncrKey
     * ----------------------------------------------------------- */
	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.6");

	/* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */

	private PublicKey protocolEncrKey;

	/* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

	public ProtocolEncrKey(PublicKey protocolEncrKey) {
		if (protocolEncrKey == null) {
			throw new IllegalArgumentException(
				"ProtocolEncrKey - 'protocolEncrKey' cannot be null");
		}
		// The key must be stored before encodeValue runs, because encodeValue reads this field.
		this.protocolEncrKey	= protocolEncrKey;
		this.m_type				= oid;
		// A key whose encoding cannot be parsed is rejected here with the parser's message, so a
		// constructed object always has a value.
		try {
			this.m_value		= this.encodeValue();
		}
		catch(Exception e) {
			throw new IllegalArgumentException(
				"ProtocolEncrKey - 'protocolEncrKey' is not valid: " +
				e.getMessage());
		}
	}

	public ProtocolEncrKey(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
	public PublicKey getProtocolEncrKey() {
		return this.protocolEncrKey;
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
			// m_value, as left by super.decode, is handed to PublicKeyInfo to rebuild the key; any
			// failure, including an unsupported algorithm, becomes a CodingException.
			this.protocolEncrKey = PublicKeyInfo.getPublicKey(m_value);
		}
		catch(Exception e) {
			throw new CodingException("ProtocolEncrKey decode error: " +
				e.getMessage());
		}
    }

	/**************************************************************/
	public ASN1Object toASN1Object() {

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
	 * Encode the value of this ProtocolEncrKey.
	 * The fields must have been set before in the member field.
	 * @exception CodingException
	 */
	private ASN1Object encodeValue() throws CodingException
	{
		// Parses the key's encoded bytes into an ASN1Object, so the key's structure is kept as-is
		// inside m_value.
		return DerCoder.decode(this.protocolEncrKey.getEncoded());
	}
}
