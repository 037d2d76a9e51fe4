/*
 * Builds a field element from octets read as an unsigned big-endian number, choosing the element
 * type from the field's class. Both entry points share createElement.
 */
package com.solrator.toolkit.security.arithmetic.fields;

import java.math.BigInteger;

public class FieldElementFactory {

    public static FieldElement getInstance(byte[] octets, Field field)
            throws iaik.asn1.CodingException, IllegalArgumentException {
        return createElement(octets, field);
    }

    public static FieldElement getInstance(iaik.asn1.ASN1Object elementASN1, Field field)
            throws iaik.asn1.CodingException, IllegalArgumentException {
        // A non-OCTET_STRING argument fails this cast with ClassCastException.
        byte[] octets = (byte[]) ((iaik.asn1.OCTET_STRING) elementASN1).getValue();
        return createElement(octets, field);
    }

    private static FieldElement createElement(byte[] bytes, Field field) throws iaik.asn1.CodingException,
            IllegalArgumentException {
        FieldElement result = null;
        // Signum 1 reads the bytes as a magnitude, so {0xFF} gives 255, not -1; GFpElement then
        // reduces it mod p.
        BigInteger bigInt = new BigInteger(1, bytes);
        if (field instanceof GFp) {
            result = new GFpElement(bigInt, (GFp) field);
        }
        else {
            if (field instanceof PolynomialField) {
                result = new Polynomial(bigInt, (PolynomialField) field);
            }
            else {
                // Fields that are neither GFp nor PolynomialField are rejected.
                throw new IllegalArgumentException("unknown field implementation");
            }
        }

        return result;
    }

}
