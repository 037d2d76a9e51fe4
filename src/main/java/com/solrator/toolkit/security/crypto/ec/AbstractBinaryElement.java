package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * An element of a binary field GF(2^m), bound to the curve arithmetic that owns the field
 * polynomial.
 */
abstract class AbstractBinaryElement extends FieldElement {

    /**
     * The curve arithmetic whose field polynomial reduces the products.
     */
    final ECPointMath field;

    AbstractBinaryElement(ECPointMath field) {
        this.field = field;
    }

    /**
     * this = this + 1.
     */
    abstract void addOne();

    /**
     * result = this / value in the field; value must not be zero.
     */
    abstract void invert(AbstractBinaryElement value, AbstractBinaryElement result);

    /**
     * Multiplies by x without reduction.
     */
    abstract void shiftLeft();

    abstract boolean isZero();

    abstract void assign(FieldElement value);

    abstract void fromBigInteger(BigInteger value);

    abstract void setZero();

    final void copyFrom(FieldElement value) {
        assign(value);
    }

    /**
     * result = this / divisor in the field.
     */
    final void divide(AbstractBinaryElement divisor, AbstractBinaryElement result) {
        invert(divisor, result);
    }
}
