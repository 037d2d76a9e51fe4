/*
 * Holds the CRMF registration controls of a request, keyed by their type OID, and converts them to
 * and from an ASN.1 SEQUENCE of AttributeTypeAndValue. Both the single-control constructor and
 * decode pass through addControl. addControl rebuilds values of the six known control types as
 * their own classes before storing them. Because the table is keyed by type, adding a control of a
 * type already present replaces the earlier one. Encoding order follows getControls, not insertion
 * order.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.crmf.regCtrl.Authenticator;
import com.solrator.toolkit.asn1.crmf.regCtrl.OldCertId;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIArchiveOptions;
import com.solrator.toolkit.asn1.crmf.regCtrl.PKIPublicationInfo;
import com.solrator.toolkit.asn1.crmf.regCtrl.ProtocolEncrKey;
import com.solrator.toolkit.asn1.crmf.regCtrl.RegToken;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Enumeration;
import java.util.Hashtable;

public class Controls implements ASN1Type {
	/**
	 * Maps each ObjectID type to its AttributeTypeAndValue, so the table holds at most one control
	 * per type.
	 */
	private Hashtable controlsTable;

	public Controls() {
		controlsTable = new Hashtable();
	}

	public Controls(final AttributeTypeAndValue control) {
		if (control == null) {
			throw new IllegalArgumentException(
					"Controls - 'control' cannot be null");
		}
		controlsTable = new Hashtable();

		addControl(control);
	}

	public Controls(final ASN1Object obj) throws CodingException {
		decode(obj);
	}

	/**
	 * Returns the stored object or null if the type is absent. For a known type this is the
	 * subclass built in addControl.
	 */
	public AttributeTypeAndValue getControl(final ObjectID type) {
		AttributeTypeAndValue atv = (AttributeTypeAndValue) controlsTable
				.get(type);
		if (atv != null) {
			return atv;
		}
		return null;
	}

	public AttributeTypeAndValue[] getControls() {
		AttributeTypeAndValue[] components;

		int count = controlsTable.size();
		if (count == 0) {
			return new AttributeTypeAndValue[0];
		}
		Enumeration elements = controlsTable.elements();
		components = new AttributeTypeAndValue[count];

		// Fills the array from its end, so the result is the Hashtable's enumeration order
		// reversed. It does not follow the order in which controls were added.
		for (int i = 0; i < count; i++) {
			components[count - 1 - i] = (AttributeTypeAndValue) elements
					.nextElement();
		}

		return components;
	}

	public int countControls() {
		return controlsTable.size();
	}

	public void addControl(final AttributeTypeAndValue control) {
		if (control == null) {
			return; // nothing to add;
		}
		ObjectID type = control.getType();
		AttributeTypeAndValue newControl = control;
		// A value that cannot be parsed for its known type is rejected with
		// IllegalArgumentException; unknown types are stored unchanged.
		try {
			if (type.equals(RegToken.oid)) {
				newControl = new RegToken(control.toASN1Object());
			} else if (type.equals(Authenticator.oid)) {
				newControl = new Authenticator(control.toASN1Object());
			} else if (type.equals(PKIPublicationInfo.oid)) {
				newControl = new PKIPublicationInfo(control.toASN1Object());
			} else if (type.equals(PKIArchiveOptions.oid)) {
				newControl = new PKIArchiveOptions(control.toASN1Object());
			} else if (type.equals(OldCertId.oid)) {
				newControl = new OldCertId(control.toASN1Object());
			} else if (type.equals(ProtocolEncrKey.oid)) {
				newControl = new ProtocolEncrKey(control.toASN1Object());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(
					"Controls - the control has an invalid 'value' for its 'type'");
		}
		// put replaces any control already stored under the same type, so when an input has
		// duplicate types only the last one added is kept.
		controlsTable.put(type, newControl);
	}

	public void decode(final ASN1Object obj) throws CodingException {
		controlsTable = new Hashtable();

		try {
			SEQUENCE controls;
			try {
				controls = (SEQUENCE) obj;
			} catch (Exception e) {
				throw new CodingException("must be a SEQUENCE");
			}
			// An empty SEQUENCE is rejected here, while toASN1Object on a Controls with no entries
			// produces one.
			if (controls.countComponents() < 1) {
				throw new CodingException(
						"must contain at least one component");
			}

			AttributeTypeAndValue newControl = null;
			for (int i = 0; i < controls.countComponents(); i++) {
				try {
					newControl = new AttributeTypeAndValue(controls
							.getComponentAt(i));
				} catch (Exception e) {
					throw new CodingException("'control': " + e.getMessage());
				}
				addControl(newControl);
			}
		} catch (Exception e) {
			// Every failure inside is reported with this single message, including an
			// IllegalArgumentException from addControl; the cause's own text is not included.
			throw new CodingException("Controls decode failed - ");
		}
	}

	public ASN1Object toASN1Object() {
		SEQUENCE controls = new SEQUENCE();

		// Uses getControls, so the encoded components come out in that same reversed enumeration
		// order.
		AttributeTypeAndValue[] components = getControls();
		for (int i = 0; i < components.length; i++) {
			controls.addComponent(components[i].toASN1Object());
		}

		return controls;
	}

	public String toString() {
		return ASN1.print(toASN1Object());
	}
}
