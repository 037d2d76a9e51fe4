package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

/**
 * Wraps a BIT STRING of capability flags. Bits 0 to 3 are read by the isEntrust...Supported
 * methods below.
 */
public class EntrustCapabilityList implements ASN1Type {

	private BinaryString capabilities;

	public static final ObjectID oid = new ObjectID("2.16.840.1.114027.50.17",
			"entrustCapabilityList,");

	/**
	 * Constructor requires the BinaryString attribute which represents a
	 * capabilities list
	 * 
	 * @param capabilityList
	 *            a BinaryString representing the capabilityList
	 * @throws IllegalArgumentException
	 *             if capabilityList is null
	 */
	public EntrustCapabilityList(final BinaryString capabilityList) {
		setEntrustCapabilityList(capabilityList);
	}

	public EntrustCapabilityList(final ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public BinaryString getEntrustCapabilityList() {
		return capabilities;
	}

	/**
	 * Changes the underlying BinaryString to capabilityList
	 * 
	 * @param capabilityList
	 *            must be a BinaryString representing the capabilities
	 * @throws IllegalArgumentException
	 *             if capabilityList is null
	 */
	public void setEntrustCapabilityList(final BinaryString capabilityList) {
		if (capabilityList == null) {
			throw new IllegalArgumentException(
					"The Entrust capabilities list value is required (cannot be null)");
		}
		capabilities = capabilityList;
	}

	/**
	 * Returns whether or not the RA can do Proof Of RA
	 */
	public boolean isEntrustProofOfRASupported() {
		// Bit 0. capabilities is non-null here, because the constructors either set it or throw.
		return capabilities.isBitSet(0);
	}

	/**
	 * Returns whether or not the RA can do ProofOfRASigned
	 */
	public boolean isEntrustProofOfRASignedSupported() {
		return capabilities.isBitSet(1);
	}

	/**
	 * Returns whether or not level 1 Key Generation policy is supported
	 */
	public boolean isEntrustKeyGenPolicyLevelOneSupported() {
		return capabilities.isBitSet(2);
	}

	/**
	 * Returns whether or not CMP v2 is supported or not.
	 */
	public boolean isEntrustCMPv2Supported() {
		return capabilities.isBitSet(3);
	}

	public void decode(final ASN1Object obj) throws CodingException {
		if (obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}
		try {
			// The inner catch turns a failed cast into a clear message. The outer catch adds the
			// "decode error - " prefix. On any failure the previous capabilities value is kept.
			try {
				capabilities = new BinaryString(((BIT_STRING) obj).getBinaryString());
			} catch (Exception e) {
				throw new CodingException(
						"EntrustCapabilityListSyntax must be a BIT STRING");
			}

		} catch (Exception e) {
			throw new CodingException(
					"EntrustCapabilityListSyntax decode error - "
							+ e.getMessage());
		}
	}

	public ASN1Object toASN1Object() {
		// Decode reads getBinaryString(), and this writes back the BinaryString's string form. The
		// two forms must stay compatible for a round trip.
		return new BIT_STRING(capabilities.toString());
	}

	public String toString() {
		return ASN1.print(toASN1Object());
	}
}
