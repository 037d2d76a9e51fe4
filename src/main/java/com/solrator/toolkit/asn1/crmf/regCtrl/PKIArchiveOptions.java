/*
 * Holds one of three archive choices, selected by choiceType: 0 for an EncryptedValue, 1 for key
 * generation parameters as a byte[], 2 for a Boolean. The choiceType number is also used as the
 * context-specific tag of the encoded value, so encodeValue and decode agree on which alternative
 * is meant. The constructor checks that the runtime type of choiceValue matches the tag before
 * encoding. decode reads the tag back and rebuilds a choiceValue of the matching Java type. For
 * example, archiveRemGenPrivKey with Boolean.TRUE encodes as tag [2] implicitly wrapping BOOLEAN
 * TRUE, and decoding that gives choiceType 2 and Boolean.TRUE again.
 */
package com.solrator.toolkit.asn1.crmf.regCtrl;

import com.solrator.toolkit.asn1.crmf.AttributeTypeAndValue;
import com.solrator.toolkit.asn1.crmf.EncryptedValue;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;

/**
 * PKIArchiveOptions ::= CHOICE {
 *     encryptedPrivKey     [0] EncryptedValue,
 *     -- the actual value of the private key
 *     keyGenParameters     [1] KeyGenParameters,
 *     -- parameters which allow the private key to be re-generated
 *     archiveRemGenPrivKey [2] BOOLEAN}
 *   -- set to TRUE if sender wishes receiver to archive the private
 *   -- key of a key pair that the receiver generates in response to
 *   -- this request; set to FALSE if no archival is desired.
 */
public class PKIArchiveOptions extends AttributeTypeAndValue
										implements ASN1Type {

	/* -----------------------------------------------------------
     * ASN.1 definition of the PKIArchiveOptions
     * ----------------------------------------------------------- */
	public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.5.1.4");

	/**
	 * These values double as the CON_SPEC tag numbers in the encoded form and as the cases in the
	 * constructor, decode and encodeValue switches.
	 */
	public static final byte encryptedPrivKey	= 0;
	public static final byte keyGenParameters	= 1;
	public static final byte archiveRemGenPrivKey	= 2;

	/* -----------------------------------------------------------
     * Member variables
     * ----------------------------------------------------------- */

	private int		choiceType;
	private Object	choiceValue;

	/* -----------------------------------------------------------
     * Constructor methods
     * ----------------------------------------------------------- */

	public PKIArchiveOptions(int choiceType, Object choiceValue) {

		// This check is what rejects null, since casting null to any reference type succeeds and
		// would slip past the casts below.
		if (choiceValue == null) {
			throw new IllegalArgumentException(
				"'choiceValue' cannot be null");
		}
		this.choiceType	= choiceType;
		switch(choiceType) {
			case encryptedPrivKey:
				try {
					// The cast serves as the type check; a ClassCastException is turned into an
					// IllegalArgumentException naming the type this choice needs.
					this.choiceValue = (EncryptedValue)choiceValue;
				}
				catch(Exception e) {
					throw new IllegalArgumentException(
						"For 'choiceType' encryptedPrivKey, 'choiceValue' "+
						"must be an EncryptedValue");
				}
				break;
			case keyGenParameters:
				try {
					this.choiceValue = (byte[])choiceValue;
				}
				catch(Exception e) {
					throw new IllegalArgumentException(
						"For 'choiceType' keyGenParameters, "+
						"'choiceValue' must be a byte[]");
				}
				break;
			case archiveRemGenPrivKey:
				try {
					this.choiceValue = (Boolean)choiceValue;
				}
				catch(Exception e) {
					throw new IllegalArgumentException(
						"For 'choiceType' archiveRemGenPrivKey, "+
						"'choiceValue' must be a Boolean");
				}
				break;
			// Any choiceType other than 0, 1 or 2 is refused here, so encodeValue is only ever
			// reached with a known tag from this constructor.
			default:
				throw new IllegalArgumentException(
					"Invalid choiceType: " + choiceType);
		}
		// Runs after the switch, so encodeValue can cast choiceValue to the type that matches
		// choiceType.
		this.m_type		= oid;
		this.m_value		= this.encodeValue();
	}

	public PKIArchiveOptions(ASN1Object obj) throws CodingException {
		this.decode(obj);
	}

	/* -----------------------------------------------------------
     * get access methods
     * ----------------------------------------------------------- */
	public int getChoiceType() {
		return this.choiceType;
	}

	public Object getChoiceValue() {
		return this.choiceValue;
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
			// The attribute type is checked against this class's oid before the value is looked
			// at.
			if (!this.m_type.equals(oid)) {
				throw new CodingException(
					"'type' must contain an object identifier " +
					"for a PKIArchiveOptions");
			}
			CON_SPEC optionsCS;
			try {
				optionsCS = (CON_SPEC)this.m_value;
			}
			catch(Exception e) {
				throw new CodingException(
					"PKIArchiveOptions must be a CON_SPEC");
			}
			// The tag number of the context-specific wrapper becomes choiceType, and the switch
			// below picks how to read its contents.
			this.choiceType	= optionsCS.getAsnType().getTag();
			switch(choiceType) {
				case encryptedPrivKey:
					try {
						EncryptedValue 	ev;
						ASN1Object		objTmp;
						objTmp = (ASN1Object)optionsCS.getValue();
						// A tag [0] whose contents are themselves context-specific is refused;
						// only a plain EncryptedValue structure is handed on.
						if (objTmp.isA(ASN.CON_SPEC)) {
							throw new CodingException(
								"envelopedData is not supported, " +
								"only encryptedValue");
						}
						else {
							ev = new EncryptedValue(objTmp);
						}
						this.choiceValue	= ev;
					}
					catch(Exception e) {
						throw new CodingException(
							"'encryptedPrivKey': " + e.getMessage());
					}
					break;
				case keyGenParameters:
					try {
						// Tags 1 and 2 are written with implicit tagging, so the inner type is not
						// in the encoding; forcing OCTET_STRING tells the parser how to read the
						// contents before getValue is called.
						optionsCS.forceImplicitlyTagged(
							ASN.OCTET_STRING);
						this.choiceValue	=
							(byte[])((OCTET_STRING)optionsCS.getValue()).getValue();
					}
					catch(Exception e) {
						throw new CodingException(
							"'keyGenParameters' must be an " +
							"OCTET_STRING");
					}
					break;
				case archiveRemGenPrivKey:
					try {
						// Same as for tag 1: the implicitly tagged contents must be read as a
						// BOOLEAN before its value can be taken as a Boolean.
						optionsCS.forceImplicitlyTagged(
							ASN.BOOLEAN);
						this.choiceValue	=
							(Boolean)((BOOLEAN)optionsCS.getValue()).getValue();
					}
					catch(Exception e) {
						throw new CodingException(
							"'archiveRemGenPrivKey' must be a BOOLEAN");
					}
					break;
				default:
					throw new CodingException(
						"invalid component tag '" + choiceType + "'");
			}
		}
		catch(Exception e) {
			// Wraps every inner error, including the ones thrown in each case, under a single
			// "PKIArchiveOptions decode error - " prefix.
			throw new CodingException("PKIArchiveOptions decode error - " +
						e.getMessage());
		}
    }

	/**************************************************************/
	public String toString() {
		return ASN1.print(this.toASN1Object());
	}

	/* -----------------------------------------------------------
     * Encoding methods
     * ----------------------------------------------------------- */
	/**
	 * Encode the value of this PKIArchiveOptions.
	 * The fields must have been set before in the member field.
	 */
	private ASN1Object encodeValue() {
		switch(this.choiceType) {
			case encryptedPrivKey:
				// The last argument false gives explicit tagging, so the EncryptedValue keeps its
				// own outer type inside tag [0] and decode can pass it straight to EncryptedValue.
				return new CON_SPEC(encryptedPrivKey,
					((EncryptedValue)choiceValue).toASN1Object(),
					false);
			case keyGenParameters:
				// true means implicit tagging, which is why decode must force the OCTET_STRING
				// type when reading this choice back.
				return new CON_SPEC(keyGenParameters,
					new OCTET_STRING((byte[])choiceValue),
					true);
			case archiveRemGenPrivKey:
				return new CON_SPEC(archiveRemGenPrivKey,
					new BOOLEAN(((Boolean)choiceValue).booleanValue()),
					true);
			default:
				return null;
		}
	}
}
