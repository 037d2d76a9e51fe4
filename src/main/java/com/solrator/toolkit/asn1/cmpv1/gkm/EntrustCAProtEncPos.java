/*
 * Carries one integer limited to 0 through 255 and converts it to and from an ASN.1 INTEGER; the
 * class is a subclass of EntrustValueHintEntry.
 */
package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;

import java.math.BigInteger;

public class EntrustCAProtEncPos extends EntrustValueHintEntry {
	public final static ObjectID oid = new ObjectID("2.16.840.1.114027.50.100.1", "entrustCAProtEncPos");

	private int caProtEncPos;

	public EntrustCAProtEncPos(int caProtEncPos) {
		// 0xFF is 255, so for example -1 and 256 are refused.
		if(caProtEncPos < 0 || caProtEncPos > 0xFF)
		{
			throw new IllegalArgumentException("Invalid 'EntrustCAProtEncPos' value; found: " + caProtEncPos + ", supported: [0..255]");
		}
		this.caProtEncPos = caProtEncPos;
	}

	public EntrustCAProtEncPos(ASN1Object asn) throws CodingException {
		decode(asn);
	}

	public int getCAProtEncPos() {
		return caProtEncPos;
	}

	public void decode(ASN1Object obj) throws CodingException {
		try {
			// read EntrustCAProtEncPosSyntax fields
			if(obj == null) {
				throw new IllegalArgumentException("'EntrustCAProtEncPosSyntax' cannot be null");
			}

			// decode caProtEncPos
			BigInteger pos;
			try {
				pos = (BigInteger) ((iaik.asn1.INTEGER) obj).getValue();
			} catch (Exception e) {
				throw new CodingException("'EntrustCAProtEncPosSyntax' must be an INTEGER", e);
			}
			if(pos == null) {
				throw new IllegalArgumentException("'EntrustCAProtEncPos' cannot be null");
			} else if(pos.compareTo(BigInteger.ZERO) < 0 || pos.compareTo(BigInteger.valueOf(0xFF)) > 0) {
				throw new IllegalArgumentException("Invalid 'EntrustCAProtEncPos' value; found: " + pos + ", supported: [0..255]");
			}
			// The field is assigned only after the checks, so a failed decode keeps the previous
			// value.
			caProtEncPos = pos.intValue();
		} catch (Exception e) {
			// The IllegalArgumentExceptions above are thrown inside this try, so callers of decode
			// see them only as the cause of a CodingException.
			throw new CodingException("EntrustCAProtEncPosSyntax decode error", e);
		}

	}

	public String toString() {
		return ASN1.print(toASN1Object());
	}

	public iaik.asn1.ASN1Object toASN1Object() {
		return new INTEGER(caProtEncPos);
	}
}
