/*
 * Holds an optional validity window of two dates and converts it to and from a SEQUENCE of
 * explicitly tagged members. Each date maps to its own context tag and goes through ChoiceOfTime
 * for its time encoding, so decode reads back what toASN1Object writes.
 */
package com.solrator.toolkit.asn1.crmf;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.ChoiceOfTime;

import java.util.Date;

/**
 * OptionalValidity ::= SEQUENCE { notBefore [0] Time OPTIONAL, notAfter [1] Time OPTIONAL }
 * (RFC 4211 5; Time being a CHOICE, both tags are explicit).
 */
public class OptionalValidity implements ASN1Type {

    /**
     * Context tags of the two members; decode accepts only tags 0 and 1, and only in strictly
     * rising order.
     */
    private static final int notBeforeTag = 0;
    private static final int notAfterTag = 1;

    private Date notBefore;
    private Date notAfter;

    public OptionalValidity(Date notBefore, Date notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public OptionalValidity(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /** Null when absent. */
    public Date getNotAfter() {
        return notAfter;
    }

    public void decode(ASN1Object obj) throws CodingException {
        // Cleared first so that a member absent from the input reads as null instead of keeping a
        // date from an earlier decode of this instance.
        notBefore = null;
        notAfter = null;
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int lastTag = -1;
            for (int i = 0; i < seq.countComponents(); i++) {
                CON_SPEC tagged = (CON_SPEC) seq.getComponentAt(i);
                int tag = tagged.getAsnType().getTag();
                // Each tag must exceed the one before it, which rejects duplicates and wrong
                // order: for [1][0], the second tag 0 is not above lastTag 1, so it fails. Tags
                // above 1 fail as well, so only an empty sequence, [0], [1] or [0][1] passes.
                if (tag <= lastTag || tag > notAfterTag) {
                    throw new CodingException("invalid component tag " + tag);
                }
                // The explicit tag wraps a Time choice, which ChoiceOfTime reads into a Date.
                Date date = new ChoiceOfTime((ASN1Object) tagged.getValue()).getDate();
                if (tag == notBeforeTag) {
                    notBefore = date;
                } else {
                    notAfter = date;
                }
                lastTag = tag;
            }
        } catch (ClassCastException e) {
            throw new CodingException("OptionalValidity decode error - wrong component type");
        } catch (CodingException e) {
            throw new CodingException("OptionalValidity decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        // An absent date adds no component, so two nulls give an empty SEQUENCE, which decode
        // reads back as two nulls.
        if (notBefore != null) {
            seq.addComponent(new CON_SPEC(notBeforeTag, new ChoiceOfTime(notBefore).toASN1Object()));
        }
        if (notAfter != null) {
            seq.addComponent(new CON_SPEC(notAfterTag, new ChoiceOfTime(notAfter).toASN1Object()));
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
