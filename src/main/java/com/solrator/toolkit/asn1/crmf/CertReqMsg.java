/*
 * Models a CRMF certificate request message, converting it to and from an ASN.1 SEQUENCE. It holds
 * a required CertRequest, an optional ProofOfPossession and an ordered list of registration-info
 * entries. Entries reach the list through addRegInfo, whether they are added directly or come from
 * decode, so entries of type UTF8Pairs or CertReq are always rebuilt as those classes.
 * toASN1Object writes certReq, then pop, then regInfo, which is the same order decode accepts.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.crmf.regInfo.CertReq;
import com.solrator.toolkit.asn1.crmf.regInfo.UTF8Pairs;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Vector;

public class CertReqMsg implements ASN1Type {
	private CertRequest certReq;
	private ProofOfPossession pop;
	/**
	 * Kept in insertion order. toASN1Object writes the entries in this order and leaves out the
	 * regInfo SEQUENCE entirely when the list is empty.
	 */
	private Vector regInfos;

	public CertReqMsg(final CertRequest certReq) {
		if (certReq == null) {
			throw new IllegalArgumentException(
					"CertReqMsg - 'certReq' cannot be null");
		}
		this.certReq = certReq;
		regInfos = new Vector();
	}

	public CertReqMsg(final ASN1Object obj) throws CodingException {
		decode(obj);
	}

	public CertRequest getCertReq() {
		return certReq;
	}

	public ProofOfPossession getPOP() {
		return pop;
	}

	/**
	 * Returns a new array filled from the list, so resizing or replacing its slots does not change
	 * this message, but the entry objects themselves are shared.
	 */
	public AttributeTypeAndValue[] getRegInfo() {
		AttributeTypeAndValue[] an = new AttributeTypeAndValue[regInfos.size()];
		return (AttributeTypeAndValue[]) regInfos.toArray(an);
	}

	public void setPOP(final ProofOfPossession popObj) {
		pop = popObj;
	}

	/**
	 * Remove the proof of possesion.
	 */
	public void removePop() {
		pop = null;
	}

	public int countRegInfos() {
		return regInfos.size();
	}

	public void addRegInfo(final AttributeTypeAndValue regInfo) {
		if (regInfo == null) {
			return; // empty regInfo field == no regInfos
		}

		// Known types are rebuilt from their encoding so that callers can cast to UTF8Pairs or
		// CertReq; any other type is stored as given. A value that does not parse for its type
		// raises IllegalArgumentException, which decode turns into a CodingException.
		ObjectID type = regInfo.getType();
		AttributeTypeAndValue newRegInfo = regInfo;
		try {
			if (type.equals(UTF8Pairs.oid)) {
				newRegInfo = new UTF8Pairs(regInfo.toASN1Object());
			} else if (type.equals(CertReq.oid)) {
				newRegInfo = new CertReq(regInfo.toASN1Object());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"CertReqMsg - regInfo has an invalid 'value' for its 'type'");
		}
		regInfos.add(newRegInfo);
	}

	public void decode(final ASN1Object obj) throws CodingException {
		// Resets the optional parts first, so decoding into an existing object does not keep a pop
		// or regInfo entries from an earlier message.
		pop = null;
		regInfos = new Vector();

		try {
			int i;
			SEQUENCE certReqMsg;
			try {
				certReqMsg = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new CodingException("must be a SEQUENCE");
			}
			int count = certReqMsg.countComponents();
			if (count < 1) {
				throw new CodingException("not enough components");
			}
			// Only certReq, pop and regInfo are defined, so a SEQUENCE with more than three
			// components cannot be valid.
			if (count > 3) {
				throw new CodingException("too many components");
			}

			i = 0;
			ASN1Object comp;
			try {
				comp = certReqMsg.getComponentAt(i++);
				certReq = new CertRequest(comp);
			} catch (Exception e) {
				throw new CodingException("'certReq': " + e.getMessage());
			}
			for (; i < count; i++) {
				// A context-specific tag is taken as the pop. The pop == null test lets only one
				// through, so a second tagged component falls through to the invalid-component
				// error.
				comp = certReqMsg.getComponentAt(i);
				// tag class 128 is context-specific
				if (comp.getAsnType().getTagClass() == ASN.CONTEXT_SPECIFIC
						&& pop == null) {
					try {
						pop = new ProofOfPossession(comp);
					} catch (Exception e) {
						throw new CodingException("'pop': " + e.getMessage());
					}
				} else if (comp.isA(ASN.SEQUENCE) && regInfos.isEmpty()) {
					int regInfoCount = comp.countComponents();
					if (regInfoCount < 1) {
						throw new CodingException(
								"'regInfo' must contain at least one component");
					}
					// For example, with count 3 a regInfo at index 2 passes because 3 < 3 is
					// false, but a regInfo at index 1 fails, so a pop can never follow regInfo.
					if (i + 1 < count) {
						throw new CodingException("'regInfo' must be the last component");
					}
					try {
						for (int j = 0; j < regInfoCount; j++) {
							addRegInfo(new AttributeTypeAndValue(comp
									.getComponentAt(j)));
						}
						// Returning here ends the loop, which is correct because regInfo was
						// already checked to be the last component.
						return;
					} catch (Exception e) {
						throw new CodingException("'regInfo': " + e.getMessage());
					}
				} else {
					throw new CodingException("invalid optional component");
				}
			}
		} catch (Exception e) {
			throw new CodingException("CertReqMsg not coded properly - "
					+ e.getMessage());
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE certReqMsg = new SEQUENCE();
		certReqMsg.addComponent(certReq.toASN1Object());
		if (pop != null) {
			certReqMsg.addComponent(pop.toASN1Object());
		}
		int count = regInfos.size();
		if (count > 0) {
			SEQUENCE regInfo = new SEQUENCE();
			for (int i = 0; i < count; i++) {
				AttributeTypeAndValue infoItem = (AttributeTypeAndValue) regInfos
						.get(i);
				regInfo.addComponent(infoItem.toASN1Object());
			}
			certReqMsg.addComponent(regInfo);
		}
		return certReqMsg;
	}

	public String toString() {
		return ASN1.print(toASN1Object());
	}
}
