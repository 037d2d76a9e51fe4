/*
 * Models a CRMF certificate request: a required request id INTEGER, a required CertTemplate and an
 * optional Controls set, encoded as a SEQUENCE of two or three components in that order. Callers
 * either build it from an id and a template and then optionally call setControls, or decode it
 * from a SEQUENCE. Decoding hands the template and controls components to the CertTemplate and
 * Controls decoders. toASN1Object emits controls only when the field is non-null, so null is how
 * their absence is represented.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

public class CertRequest implements ASN1Type {

    /**
     * Request identifier, written as the first component, an INTEGER, on encode.
     */
    private BigInteger certReqId;

    private CertTemplate certTemplate;

    /**
     * Null means no controls; it is set only by setControls or by decoding a third component.
     */
    private Controls controls;

    // ===================================================================
    // Constructors.
    // ===================================================================

    public CertRequest(BigInteger certReqId, CertTemplate certTemplate)
    {
        // Both required fields are checked here because toASN1Object writes them unconditionally.
        if (certReqId == null)
            throw new IllegalArgumentException(
                "CertRequest - 'certReqId' cannot be null");

        if (certTemplate == null)
            throw new IllegalArgumentException(
                "CertRequest - 'certTemplate' cannot be null");

        this.certReqId   = certReqId;
        this.certTemplate = certTemplate;
    }

    public CertRequest(ASN1Object object)
        throws CodingException
    {
        decode(object);
    }

    // ===================================================================
    // Getter methods.
    // ===================================================================

    public BigInteger getCertReqId()
    {
        return certReqId;
    }

    public CertTemplate getCertTemplate()
    {
        return certTemplate;
    }

    public Controls getControls()
    {
        return controls;
    }

    // ===================================================================
    // Setter method.
    // ===================================================================

    public void setControls(Controls controls)
    {
        // Accepts null, which removes the controls component from the next encoding.
        this.controls = controls;
    }

    // ===================================================================
    // Decoding.
    // ===================================================================

    public void decode(ASN1Object object)
        throws CodingException
    {
        // Cleared first so that decoding a two-component request into a reused object does not
        // keep controls from before.
        controls = null;
        try {

            // Check, that the DER-object is a SEQUENCE.
            // -----------------------------------------
            SEQUENCE sequence;
            try {
                sequence = (SEQUENCE)object;
            } catch (Exception e) {
                throw new CodingException("must ba a SEQUENCE");
            }

            int nrOfComponents = sequence.countComponents();
            // Only counts of 2 and 3 pass: the id and the template are mandatory, and controls is
            // the only optional trailing component.
            if (nrOfComponents < 2)
              throw new CodingException("not enough components");

            if (nrOfComponents > 3)
              throw new CodingException("too many components");

            // decode the 'certReqId' and the 'certTemplate'
            // -----------------------------------------------------------
            int position = 0;
            try {
                // position walks the components in fixed order: 0 is the id, 1 the template and 2
                // the controls, if present.
                certReqId = (BigInteger)((INTEGER)sequence.getComponentAt(position++))
                                              .getValue();
            } catch (Exception e) {
                throw new CodingException("'certReqId' must be an INTEGER");
            }

            try {
                certTemplate = new CertTemplate(sequence.getComponentAt(position++));
            } catch (Exception e) {
                throw new CodingException("'certTemplate': " + e.getMessage());
            }

            // decode the optional 'controls'
            // ------------------------------
            if (nrOfComponents > 2) {
                try {
                    controls = new Controls(sequence.getComponentAt(position++));
                } catch (Exception e) {
                    throw new CodingException("'controls': " + e.getMessage());
                }
            }

        } catch (Exception e) {
            // Nested messages accumulate: a bad control yields "CertRequest not coded properly -
            // 'controls': Controls decode failed - 'control': ...".
            throw new CodingException("CertRequest not coded properly - " +
                                      e.getMessage());
        }
    }

    // ===================================================================
    // Encoding.
    // ===================================================================

    public ASN1Object toASN1Object()
    {
        SEQUENCE sequence = new SEQUENCE();

        sequence.addComponent(new INTEGER(certReqId));
        sequence.addComponent(certTemplate.toASN1Object());
        if (controls != null)
            sequence.addComponent(controls.toASN1Object());

        return sequence;
    }


    // ===================================================================
    // Miscelleneous.
    // ===================================================================

    public String toString()
    {
        return ASN1.print(toASN1Object());
    }
}
