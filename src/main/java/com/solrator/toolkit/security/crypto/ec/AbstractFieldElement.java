package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * An element of a prime field GF(p), bound to the curve arithmetic that owns p. The operations
 * here work through BigInteger values; the word-oriented elements override them.
 */
abstract class AbstractFieldElement extends FieldElement {

    /**
     * The curve arithmetic whose prime p is the field modulus.
     */
    final AbstractJacobianCurve field;

    AbstractFieldElement(AbstractJacobianCurve field) {
        this.field = field;
    }


    void add(FieldElement operand) {
        BigInteger sum = toBigInteger().add(operand.toBigInteger());
        fromBigInteger(sum.compareTo(field.prime) >= 0 ? sum.subtract(field.prime) : sum);
    }

    /**
     * this = this - operand in the field.
     */
    void subtract(FieldElement operand) {
        BigInteger difference = toBigInteger().subtract(operand.toBigInteger());
        fromBigInteger(difference.signum() < 0 ? difference.add(field.prime) : difference);
    }

    void multiply(FieldElement operand, FieldElement result) {
        ((AbstractFieldElement) result).fromBigInteger(toBigInteger().multiply(operand.toBigInteger()).mod(field.prime));
    }

    void square(FieldElement result) {
        multiply(this, result);
    }

    /**
     * this = 2 * this in the field.
     */
    void doubleValue() {
        add(this);
    }

    boolean isZero() {
        return toBigInteger().signum() == 0;
    }

    boolean isGreaterOrEqual(FieldElement operand) {
        return toBigInteger().compareTo(operand.toBigInteger()) >= 0;
    }

    void copyFrom(FieldElement operand) {
        fromBigInteger(operand.toBigInteger());
    }

    final void assign(FieldElement value) {
        copyFrom(value);
    }

    void setOne() {
        fromBigInteger(BigInteger.ONE);
    }

    /**
     * result = 1 / this in the field.
     */
    void invert(AbstractFieldElement result) {
        result.fromBigInteger(toBigInteger().modInverse(field.prime));
    }

    final void multiplyInto(AbstractFieldElement operand, AbstractFieldElement result) {
        multiply(operand, result);
    }

    final void squareInto(AbstractFieldElement result) {
        square(result);
    }

    final void set(BigInteger value) {
        fromBigInteger(value);
    }

    final void set(AbstractFieldElement value) {
        copyFrom(value);
    }

    final void twice() {
        doubleValue();
    }

    public boolean equals(Object other) {
        return other instanceof FieldElement && toBigInteger().equals(((FieldElement) other).toBigInteger());
    }

    public int hashCode() {
        return toBigInteger().hashCode();
    }

    /**
     * Splits a non-negative value into count 32-bit words, least significant first.
     */
    static long[] toWords(BigInteger value, int count) {
        long[] words = new long[count];
        for (int i = 0; i < count; i++) {
            words[i] = value.shiftRight(32 * i).longValue() & 0xffffffffL;
        }
        return words;
    }

    /**
     * Joins 32-bit words, least significant first, into a value.
     */
    static BigInteger fromWords(long... words) {
        BigInteger value = BigInteger.ZERO;
        for (int i = words.length - 1; i >= 0; i--) {
            value = value.shiftLeft(32).or(BigInteger.valueOf(words[i] & 0xffffffffL));
        }
        return value;
    }

    /**
     * The words of a value reduced to count words: the carry (true) or borrow is reported by
     * the callers from the unreduced value.
     */
    static BigInteger wrap(BigInteger value, int count) {
        return value.mod(BigInteger.ONE.shiftLeft(32 * count));
    }
}
