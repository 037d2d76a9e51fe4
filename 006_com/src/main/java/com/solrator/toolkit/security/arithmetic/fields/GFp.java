package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * GF(p) fields.
 *
 */
public class GFp implements Field {

    // The number of elements of this field, held as a BigInteger.
    private BigInteger prime;

    /**
     * The supplied number is expected to be a prime; it is not tested.
     *
     */
    public GFp(BigInteger prime) {
        // The prime is neither tested nor copied. A null prime fails only when an element is
        // built.
        this.prime = prime;
    }

    /**
     * Returns the zero element of this field
     *
     * @return the zero element
     */
    public FieldElement getZeroElement() {
        return new GFpElement(BigInteger.valueOf(0), this);
    }

    /**
     * Returns the one element of this field
     *
     * @return the one element
     */
    public FieldElement getOneElement() {
        return new GFpElement(BigInteger.valueOf(1), this);
    }

    /**
     * Returns the number of elements in this field
     *
     * @return the number of elements in this field
     */
    public BigInteger getNumberOfElements() {
        // The field size is the prime itself.
        return prime;
    }

    /**
     * Returns the Field type
     *
     * @return the Field type
     */
    public String getFieldType() {
        return "prime field";
    }

    /**
     * Returns this field as an ASN object.
     *
     * @return the ASN object
     */
    public ASN1Object toASN1Object() {
        // Encoded as SEQUENCE { PRIME_FIELD_OID, INTEGER p }, in that order.
        SEQUENCE result = new SEQUENCE();
        result.addComponent(FieldFactory.PRIME_FIELD_OID);
        result.addComponent(new INTEGER(prime));

        return result;
    }

    /**
     * Two GFp instances are equal exactly when their primes are equal.
     */
    public boolean equals(Object o) {
        Field container;

        if (o instanceof GFp) {
            container = (Field) o;
        }
        else {
            return false;
        }

        // test prime
        if (!(this.prime.equals(container.getNumberOfElements()))) {
            return false;
        }

        return true;
    }

    /**
     * Returns a human readable string representation of this Field.
     *
     * @return a human readable string representation of this Field.
     */
    public String toString() {
        return "prime field, the prime is: " + prime.toString(16);
    }
}
