/*
 * Holds a set of CRMF registration controls, each an attribute type and value, keyed by its type
 * OID so that at most one control per type is kept. Controls enter through addControl, either from
 * the single-control constructor or from decode, which builds one AttributeTypeAndValue per
 * SEQUENCE component. For known types, addControl swaps the generic control for its specific
 * regCtrl class by re-decoding the value. toASN1Object writes the stored controls back as a
 * SEQUENCE through getControls, and toString prints that encoding. Each decode replaces the table,
 * so decoding into an existing object discards its earlier controls.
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
     * Maps each control's type ObjectID to the control; putting a second control with the same
     * type replaces the first.
     */
    private Hashtable controls;

    // ===================================================================
    // Constructors.
    // ===================================================================

    public Controls(AttributeTypeAndValue control)
    {
        // Rejected here because addControl silently ignores null. That would leave an empty table,
        // which encodes as a SEQUENCE that decode itself refuses, since decode requires at least
        // one component.
        if (control == null)
            throw new IllegalArgumentException(
                "Controls - 'control' cannot be null");

        controls = new Hashtable();
        addControl(control);
    }

    public Controls(ASN1Object object)
        throws CodingException
    {
        decode(object);
    }

    // ===================================================================
    // Getter methods.
    // ===================================================================

    public AttributeTypeAndValue getControl(ObjectID id)
    {
        // Returns the control stored under this type, or null when none was added or decoded for
        // it.
        AttributeTypeAndValue control = (AttributeTypeAndValue)controls.get(id);
        if (control != null)
            return control;

        return null;
    }

    /**
     * Builds a fresh array on each call, filling the slots from the end backwards in the table's
     * enumeration order. Hashtable enumeration order is not insertion order, so the result does
     * not follow the order in which controls were added.
     */
    public AttributeTypeAndValue[] getControls()
    {
        int nr = controls.size();
        Enumeration enumeration = controls.elements();
        AttributeTypeAndValue[] ctrls = new AttributeTypeAndValue[nr];

        for (int i=0; i<nr; i++)
            ctrls[nr - 1 - i] = (AttributeTypeAndValue)enumeration.nextElement();

        return ctrls;
    }

    public int countControls()
    {
        return controls.size();
    }

    // ===================================================================
    // Setter methods.
    // ===================================================================

    public void addControl(AttributeTypeAndValue control)
    {
        // A null control is ignored without error, leaving the table unchanged.
        if (control == null)
            return;

        ObjectID id = control.getType();

        try {
            // For a recognised type, the generic control is re-encoded and parsed by the matching
            // regCtrl class, so getControl later returns that specific subtype; controls of
            // unknown types are stored as given.
            if (id.equals(RegToken.oid))
                control = new RegToken(control.toASN1Object());

            else if (id.equals(Authenticator.oid))
                control = new Authenticator(control.toASN1Object());

            else if (id.equals(PKIPublicationInfo.oid))
                control = new PKIPublicationInfo(control.toASN1Object());

            else if (id.equals(PKIArchiveOptions.oid))
                control = new PKIArchiveOptions(control.toASN1Object());

            else if (id.equals(OldCertId.oid))
                 control = new OldCertId(control.toASN1Object());

            else if (id.equals(ProtocolEncrKey.oid))
                control = new ProtocolEncrKey(control.toASN1Object());

        } catch (Exception e) {
            // A parse failure of the value for a known type surfaces as an
            // IllegalArgumentException; decode catches it and turns it into a CodingException.
            throw new IllegalArgumentException(
                "Controls - " +
                "the control has an invalid 'value' for its 'type'");
        }

        // Keyed by type, so a later control of the same type overwrites an earlier one: two
        // RegToken entries in a decoded sequence leave only the second.
        controls.put(id, control);
    }


    // ===================================================================
    // Decoding.
    // ===================================================================

    public void decode(ASN1Object object)
        throws CodingException
    {
        // Replaced before parsing, so even a failed decode leaves no controls from an earlier
        // state.
        controls = new Hashtable();

        try {
            // Check, that the DER-object is a SEQUENCE.
            // -----------------------------------------
            SEQUENCE sequence;
            try {
                // A non-SEQUENCE input fails this cast and is reported as a CodingException.
                sequence = (SEQUENCE)object;
            } catch (Exception e) {
                throw new CodingException("must be a SEQUENCE");
            }

            // An empty SEQUENCE is rejected, because at least one control is required.
            if (sequence.countComponents() < 1)
                throw new CodingException("must contain at least one component");

            for (int i=0; i<sequence.countComponents(); i++) {
                try {
                    AttributeTypeAndValue control =
                        new AttributeTypeAndValue(sequence.getComponentAt(i));
                    addControl(control);
                } catch (Exception e) {
                    // Errors from building or adding a control are prefixed with 'control': and
                    // then wrapped again by the outer catch, giving messages such as "Controls
                    // decode failed - 'control': ...".
                    throw new CodingException("'control': " + e.getMessage());
                }
            }

        } catch (Exception e) {
            throw new CodingException("Controls decode failed - " + e.getMessage());
        }
    }

    // ===================================================================
    // Encoding.
    // ===================================================================

    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();

        // Yields one component per stored type, in the order getControls returns.
        AttributeTypeAndValue[] controls = getControls();
        for (int i=0; i<controls.length; i++)
            sequence.addComponent(controls[i].toASN1Object());

        return sequence;
    }

    public String toString()
    {
        return ASN1.print(toASN1Object());
    }

}
