/*
 * Pairs an object identifier with an optional value of any ASN.1 type. decode and toASN1Object
 * carry the value as a raw ASN1Object without interpreting it, leaving its meaning to code that
 * knows the type; PKIHeader keys its general info on getType.
 */
package com.solrator.toolkit.asn1.cmpv1;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

/**
 * InfoTypeAndValue ::= SEQUENCE { infoType OBJECT IDENTIFIER, infoValue ANY DEFINED BY infoType OPTIONAL }
 * (RFC 4210 5.3.19). A request for a type carries no value.
 */
public class InfoTypeAndValue implements ASN1Type {

    private ObjectID type;
    private ASN1Object value;

    public InfoTypeAndValue(ObjectID type) {
        this(type, null);
    }

    public InfoTypeAndValue(ObjectID type, ASN1Object value) {
        // A null type is refused because the type is the only mandatory field and the key by which
        // headers store these items.
        if (type == null) {
            throw new IllegalArgumentException("'type' cannot be null");
        }
        this.type = type;
        this.value = value;
    }

    public InfoTypeAndValue(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public ObjectID getType() {
        return type;
    }

    /** The value, or null if there is none. */
    public ASN1Object getValue() {
        return value;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            SEQUENCE seq = (SEQUENCE) obj;
            int count = seq.countComponents();
            if (count < 1 || count > 2) {
                throw new CodingException("must have one or two components");
            }
            // A first component that is not an OBJECT IDENTIFIER raises ClassCastException, which
            // is reported with the expected shape.
            type = (ObjectID) seq.getComponentAt(0);
            // With one component the value is null, so toASN1Object writes the sequence back with
            // the identifier alone.
            value = count == 2 ? seq.getComponentAt(1) : null;
        } catch (ClassCastException e) {
            throw new CodingException("InfoTypeAndValue decode error - must be SEQUENCE { OBJECT IDENTIFIER, ANY }");
        } catch (CodingException e) {
            throw new CodingException("InfoTypeAndValue decode error - " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(type);
        if (value != null) {
            seq.addComponent(value);
        }
        return seq;
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
