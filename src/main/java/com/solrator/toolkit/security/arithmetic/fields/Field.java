package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

/**
 * fields are formal objects to construct sets of field elements.
 *
 */
public interface Field {

    /**
     * Returns the zero element of this field
     *
     * @return the zero element
     */
    FieldElement getZeroElement();

    /**
     * Returns the one element of this field
     *
     * @return the one element
     */
    FieldElement getOneElement();

    /**
     * Returns the number of elements in this field
     *
     * @return the number of elements in this field
     */
    BigInteger getNumberOfElements();

    /**
     * Returns the Field type
     *
     * @return the Field type
     */
    String getFieldType();

    /**
     * Returns this field as an ASN object.
     *
     * @return the ASN object
     */
    ASN1Object toASN1Object();

    /**
     * Compares the given object for equality with this Field.
     *
     * @param o the object to be compared with this Field
     * @return <code>true</code> iff the given object is the same type of
     *         field and has the same properties as this Field
     * @see java.lang.Object#equals(Object)
     */
    boolean equals(Object o);

    /**
     * Returns a human readable string representation of this Field.
     *
     * @return a human readable string representation of this Field.
     */
    public String toString();
}
