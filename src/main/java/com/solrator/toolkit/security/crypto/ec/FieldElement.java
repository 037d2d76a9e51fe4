package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * An element of the finite field of an elliptic curve. The operations change the element they are
 * called on, or write into the given result element.
 */
abstract class FieldElement {

    /**
     * this = this + operand in the field.
     */
    abstract void add(FieldElement operand);

    /**
     * result = this * operand in the field; result may be this or operand.
     */
    abstract void multiply(FieldElement operand, FieldElement result);

    /**
     * result = this * this in the field; result may be this.
     */
    abstract void square(FieldElement result);

    /**
     * Sets this element to the given value.
     */
    final void setValue(BigInteger value) {
        fromBigInteger(value);
    }

    abstract void fromBigInteger(BigInteger value);

    abstract BigInteger toBigInteger();

    abstract boolean isZero();

    /**
     * Makes this element a copy of value.
     */
    abstract void assign(FieldElement value);
}
