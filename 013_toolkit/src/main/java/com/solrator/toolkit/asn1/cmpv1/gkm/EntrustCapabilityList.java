package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * A BIT STRING of capability flags whose positions start at 0, unlike
 * EntrustAlgorithmCapabilityList, whose accessors start at 1.
 */
public class EntrustCapabilityList implements ASN1Type {
	public final static iaik.asn1.ObjectID oid = new iaik.asn1.ObjectID("2.16.840.1.114027.50.17", "entrustCapabilityList,");

	/**
	 * Never null once the object is built, so unlike EntrustCapabilities there is no "absent"
	 * state. A clear bit is the only way to say "not supported".
	 */
	private BinaryString entrustCapabilityList;

	public EntrustCapabilityList(BinaryString entrustCapabilityList) {
		setEntrustCapabilityList(entrustCapabilityList);
	}

	public EntrustCapabilityList(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		decode(obj);
	}

	public BinaryString getEntrustCapabilityList() {
		return entrustCapabilityList;
	}

	public void setEntrustCapabilityList(BinaryString entrustCapabilityList) {
		if(entrustCapabilityList == null) {
			throw new IllegalArgumentException("The Entrust capabilities list value is required (cannot be null)");
		}
		this.entrustCapabilityList = entrustCapabilityList;
	}

	public boolean isEntrustProofOfRASupported() {
		return entrustCapabilityList.isBitSet(0);
	}

	public boolean isEntrustProofOfRASignedSupported() {
		return entrustCapabilityList.isBitSet(1);
	}

	public boolean isEntrustKeyGenPolicyLevelOneSupported() {
		return entrustCapabilityList.isBitSet(2);
	}

	/**
	 * Decodes an EntrustCapabilityListSyntax from an ASN.1 Binary String.
	 *
	 * @param obj
	 *            The ASN1Object
	 * @exception CodingException
	 *                if obj is not an EntrustCapabilityListSyntax
	 */
	public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		// This check sits outside the try, so null reaches the caller as IllegalArgumentException.
		if(obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {
			try {
				entrustCapabilityList = new BinaryString(((iaik.asn1.BIT_STRING) obj).getBinaryString());
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("EntrustCapabilityListSyntax must be a BIT STRING");
			}
		} catch (Exception e) {
			// Only the message is carried over. The original exception is not attached as the
			// cause.
			throw new iaik.asn1.CodingException("EntrustCapabilityListSyntax decode error - " + e.getMessage());
		}
	}

	/**
	 * Returns the ASN.1 representation of this object.
	 *
	 * @return a BIT_STRING
	 */
	public iaik.asn1.ASN1Object toASN1Object() {
		return new BIT_STRING(entrustCapabilityList.toString());
	}

	/**
	 * Return an ASN.1 print String representation of this object.
	 *
	 * @return an ASN.1 print String representation of this object.
	 */
	public String toString() {
		return ASN1.print(toASN1Object());
	}
}
