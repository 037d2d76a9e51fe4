/*
 * Holds a MAC algorithm identifier and the MAC bytes, and converts them to and from a two-member
 * SEQUENCE with the identifier first and the bytes as a BIT STRING.
 */
package com.solrator.toolkit.asn1.crmf;

import com.solrator.toolkit.asn1.structures.AlgorithmID;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

/**
 * PKMACValue ::= SEQUENCE { algId AlgorithmIdentifier, value BIT STRING } (RFC 4211 4.1): a
 * password-based MAC over the DER-encoded SubjectPublicKeyInfo.
 */
public class PKMACValue implements ASN1Type {

    private AlgorithmID algId;
    private byte[] value;

    public PKMACValue(AlgorithmID algId, byte[] value) {
        // Both members are mandatory in the encoding; checking here keeps toASN1Object from
        // dereferencing a null identifier later.
        if (algId == null || value == null) {
            throw new IllegalArgumentException("'algId' and 'value' cannot be null");
        }
        this.algId = algId;
        this.value = value;
    }

    public PKMACValue(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            // The count is checked before any member is read, so a missing or extra member fails
            // at once.
            if (seq.countComponents() != 2) {
                throw new CodingException("must have two components");
            }
            algId = new AlgorithmID(seq.getComponentAt(0));
            // A second component that is not a BIT STRING throws ClassCastException, which the
            // catch below turns into a CodingException like the other decode errors.
            value = (byte[]) ((BIT_STRING) seq.getComponentAt(1)).getValue();
        } catch (ClassCastException e) {
            throw new CodingException("PKMACValue decode error - wrong component type");
        } catch (CodingException e) {
            throw new CodingException("PKMACValue decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(algId.toASN1Object());
        seq.addComponent(new BIT_STRING(value));
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
