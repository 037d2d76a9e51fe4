package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BOOLEAN;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * A SEQUENCE holding one optional BOOLEAN. A null flag means the component is absent.
 */
public class EntrustCapabilities implements ASN1Type {
	public final static iaik.asn1.ObjectID oid = new iaik.asn1.ObjectID("2.16.840.1.114027.50.16", "entrustCapabilities,");

	/**
	 * Boolean to indicate if the Proof of RA capability is supported.
	 */
	private Boolean entrustProofOfRAFlag;

	/**
	 * EntrustCapabilitiesSyntax Constructor.
	 *
	 * @param entrustProofOfRAFlag
	 */
	public EntrustCapabilities(Boolean entrustProofOfRAFlag) {
		this.entrustProofOfRAFlag = entrustProofOfRAFlag;
	}

	/**
	 * EntrustCapabilitiesSyntax Constructor.
	 *
	 * @param obj
	 * @exception CodingException
	 *                if obj is not a EntrustCapabilitiesSyntax
	 */
	public EntrustCapabilities(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Returns the boolean.
	 *
	 * @return the Boolean
	 */
	public Boolean getEntrustProofOfRAFlag() {
		return entrustProofOfRAFlag;
	}

	/**
	 * Returns the boolean.
	 *
	 * @return the boolean
	 */
	public boolean isEntrustProofOfRASupported() {
		// An absent flag counts as not supported.
		if(entrustProofOfRAFlag == null) {
			return false;
		}
		return entrustProofOfRAFlag.booleanValue();
	}

	/**
	 * Decodes an EntrustCapabilitiesSyntax from an ASN.1 SEQUENCE.
	 *
	 * @param obj
	 *            The ASN1Object
	 * @exception CodingException
	 *                if obj is not a EntrustCapabilitiesSyntax
	 */
	public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		if(obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {
			SEQUENCE seq;
			try {
				seq = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("EntrustCapabilitiesSyntax must be a SEQUENCE");
			}

			// default values
			entrustProofOfRAFlag = null;

			// Only the first component is read, and any further components are ignored.
			if(seq.countComponents() != 0) {
				int componentPosition = 0;
				try {
					entrustProofOfRAFlag = (Boolean) ((iaik.asn1.BOOLEAN) seq.getComponentAt(componentPosition++)).getValue();
				} catch (Exception e) {
					throw new iaik.asn1.CodingException("'entrustProofOfRAFlag' must be an BOOLEAN");
				}
			}
		} catch (Exception e) {
			// Only the message is carried over. The original exception is not attached as the
			// cause.
			throw new iaik.asn1.CodingException("EntrustCapabilitiesSyntax decode error - " + e.getMessage());
		}
	}

	/**
	 * Returns the ASN.1 representation of this object.
	 *
	 * @return a SEQUENCE
	 */
	public iaik.asn1.ASN1Object toASN1Object() {
		SEQUENCE seq = new SEQUENCE();

		// Leaving the component out for null produces an empty SEQUENCE, which decode maps back to
		// null.
		if(entrustProofOfRAFlag != null) {
			seq.addComponent(new iaik.asn1.BOOLEAN(entrustProofOfRAFlag.booleanValue()));
		}

		return seq;
	}

	/**
	 * Return an ASN.1 print String representation of this object.
	 *
	 * @return a String representation of this object.
	 */
	public String toString() {
		return ASN1.print(toASN1Object());
	}
}
