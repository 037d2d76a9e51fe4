/*
 * Keeps a set of algorithm-capability flags in a BinaryString and answers one yes/no query per
 * algorithm by testing a fixed bit position. The value comes either from a caller's BinaryString,
 * which the setter checks for null, or from decode, which reads an ASN.1 BIT STRING. toASN1Object
 * turns the value back into a BIT_STRING, and toString prints that encoding. The queries cover
 * positions 1 through 33, one position each, and none of them changes state.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import com.solrator.toolkit.util.BinaryString;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

public class EntrustAlgorithmCapabilityList implements ASN1Type {
	/**
	 * Object identifier shared by every instance; nothing in this class reads it, so it is there
	 * for code that labels or looks up this value.
	 */
	public final static ObjectID oid = new ObjectID("2.16.840.1.114027.50.19", "entrustAlgorithmCapabilityList,");

	/**
	 * Every query dereferences this field without a null check. It is non-null once either
	 * constructor returns, since the setter rejects null and decode either stores a newly built
	 * BinaryString or throws.
	 */
	private BinaryString entrustAlgorithmCapabilityList;

	public EntrustAlgorithmCapabilityList(BinaryString entrustAlgorithmCapabilityList) {
		setEntrustAlgorithmCapabilityList(entrustAlgorithmCapabilityList);
	}

	public EntrustAlgorithmCapabilityList(ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public BinaryString getEntrustAlgorithmCapabilityList() {
		return entrustAlgorithmCapabilityList;
	}

	public void setEntrustAlgorithmCapabilityList(BinaryString entrustAlgorithmCapabilityList) {
		if(entrustAlgorithmCapabilityList == null) {
			throw new IllegalArgumentException("The Entrust algorithm capabilities list value is required (cannot be null)");
		}
		this.entrustAlgorithmCapabilityList = entrustAlgorithmCapabilityList;
	}

	/**
	 * How positions are numbered is BinaryString.isBitSet's own rule; here the ECDSA queries use
	 * positions 1 to 5, so for example isEcdsaSha512Supported tests position 5.
	 */
	public boolean isEcdsaSha1Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(1);
	}

	public boolean isEcdsaSha224Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(2);
	}

	public boolean isEcdsaSha256Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(3);
	}

	public boolean isEcdsaSha384upported() {
		return entrustAlgorithmCapabilityList.isBitSet(4);
	}

	public boolean isEcdsaSha512Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(5);
	}

	/**
	 * The RSA-PSS queries take positions 6 to 10 and the plain RSA ones take 11 to 17, so
	 * isRsaSha256Supported tests position 15.
	 */
	public boolean isRsaPssSha1Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(6);
	}

	public boolean isRsaPssSha224Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(7);
	}

	public boolean isRsaPssSha256Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(8);
	}

	public boolean isRsaPssSha384Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(9);
	}

	public boolean isRsaPssSha512Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(10);
	}

	public boolean isRsaMd2Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(11);
	}

	public boolean isRsaMd5Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(12);
	}

	public boolean isRsaSha1Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(13);
	}

	public boolean isRsaSha224Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(14);
	}

	public boolean isRsaSha256Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(15);
	}

	public boolean isRsaSha384Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(16);
	}

	public boolean isRsaSha512Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(17);
	}

	public boolean isDsaSha1Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(18);
	}

	public boolean isTripleDesDac192Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(19);
	}

	/**
	 * The HMAC queries sit at positions 20 to 24 and the AES ones at 25 to 30, with the three CBC
	 * sizes before the three GCM sizes.
	 */
	public boolean isHmacSha1Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(20);
	}

	public boolean isHmacSha224Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(21);
	}

	public boolean isHmacSha256Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(22);
	}

	public boolean isHmacSha384Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(23);
	}

	public boolean isHmacSha512Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(24);
	}

	public boolean isAesCbc128Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(25);
	}

	public boolean isAesCbc192Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(26);
	}

	public boolean isAesCbc256Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(27);
	}

	public boolean isAesGcm128Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(28);
	}

	public boolean isAesGcm192Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(29);
	}

	public boolean isAesGcm256Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(30);
	}

	public boolean isTripleDesCbc192Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(31);
	}

	public boolean isCast5Cbc80Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(32);
	}

	public boolean isCast5Cbc128Supported() {
		return entrustAlgorithmCapabilityList.isBitSet(33);
	}

	/**
	 * Decodes an EntrustAlgorithmCapabilitiesListBitString from an ASN.1 Binary String.
	 *
	 * @param obj
	 *            The ASN1Object
	 * @exception CodingException
	 *                if obj is not an EntrustAlgorithmCapabilitiesListBitString
	 */
	public void decode(iaik.asn1.ASN1Object obj) throws iaik.asn1.CodingException {
		// Null is rejected before the try block, so it reaches the caller as an
		// IllegalArgumentException rather than a CodingException.
		if(obj == null) {
			throw new IllegalArgumentException("'obj' cannot be null");
		}

		try {
			try {
				// The cast throws for any other ASN.1 type, and that becomes the "must be a BIT
				// STRING" error. The field is assigned only after the new BinaryString is built,
				// so a failed decode leaves the previous value in place.
				entrustAlgorithmCapabilityList = new BinaryString(((iaik.asn1.BIT_STRING) obj).getBinaryString());
			} catch (Exception e) {
				throw new iaik.asn1.CodingException("AlgorithmCapabilityListBitString must be a BIT STRING");
			}
		} catch (Exception e) {
			// The outer catch wraps every failure, including the inner CodingException, as the
			// cause of this one, so the specific message is one level down the cause chain.
			throw new iaik.asn1.CodingException("AlgorithmCapabilityListBitString decode error", e);
		}
	}

	/**
	 * Returns the ASN.1 representation of this object.
	 *
	 * @return a BIT_STRING
	 */
	public iaik.asn1.ASN1Object toASN1Object() {
		// The bit string is built from BinaryString.toString, so a round trip relies on that text
		// being a form this BIT_STRING constructor accepts.
		return new BIT_STRING(entrustAlgorithmCapabilityList.toString());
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
