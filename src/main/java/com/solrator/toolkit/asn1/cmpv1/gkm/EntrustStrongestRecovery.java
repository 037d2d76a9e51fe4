package com.solrator.toolkit.asn1.cmpv1.gkm;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;

/**
 * The strongest key type the CA can recover, as a general-message value: a key-type name such as
 * the ones the client settings carry. Read as a string, bare or as the first component of a
 * SEQUENCE; written as a UTF8String.
 */
public class EntrustStrongestRecovery implements ASN1Type {

    /**
     * PLACEHOLDER: the type's number appears nowhere in the code base and has no public
     * registration, so a unique (UUID) number stands in for it. Not interoperable.
     */
    public static final ObjectID oid =
        new ObjectID("2.25.157056461127114445223100693267402032428", "strongestRecovery (placeholder)");

    private String strongestRecovery;

    public EntrustStrongestRecovery(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public String getStrongestRecovery() {
        return strongestRecovery;
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            if (obj instanceof SEQUENCE) {
                obj = obj.getComponentAt(0);
            }
            strongestRecovery = (String) obj.getValue();
        } catch (Exception e) {
            throw new CodingException("EntrustStrongestRecovery decode error - must be a string");
        }
    }

    public ASN1Object toASN1Object() {
        return new UTF8String(strongestRecovery);
    }

    public String toString() {
        return ASN1.print(toASN1Object());
    }
}
