package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link P384JacobianCurve} (a 192-bit prime field): six 32-bit words, least
 * significant first. Products are reduced by the curve's {@link ModReducer384}, which sets the
 * words and adds or subtracts the modulus through the static accessors below.
 */
final class P384ModularElement extends AbstractFieldElement {

    private static final int WORDS = 6;

    private final P384JacobianCurve curve;
    private long w0, w1, w2, w3, w4, w5;

    P384ModularElement(P384JacobianCurve curve) {
        super(curve);
        this.curve = curve;
    }

    P384ModularElement(P384JacobianCurve curve, BigInteger value) {
        this(curve);
        fromBigInteger(value);
    }

    P384ModularElement(P384JacobianCurve curve, FieldElement value) {
        this(curve);
        copyFrom(value);
    }

    void multiply(FieldElement operand, FieldElement result) {
        long[] w = toWords(toBigInteger().multiply(operand.toBigInteger()), 2 * WORDS);
        curve.reducer.mod(w[0], w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9], w[10], w[11],
            (P384ModularElement) result);
    }

    static long setW0(P384ModularElement e, long v) { return e.w0 = v; }
    static long setW1(P384ModularElement e, long v) { return e.w1 = v; }
    static long setW2(P384ModularElement e, long v) { return e.w2 = v; }
    static long setW3(P384ModularElement e, long v) { return e.w3 = v; }
    static long setW4(P384ModularElement e, long v) { return e.w4 = v; }
    static long setW5(P384ModularElement e, long v) { return e.w5 = v; }

    /**
     * The word-wise sum modulo 2^192; true when it carried out of the top word.
     */
    static boolean addWithCarry(P384ModularElement e, P384ModularElement operand) {
        BigInteger sum = e.toBigInteger().add(operand.toBigInteger());
        e.fromBigInteger(wrap(sum, WORDS));
        return sum.bitLength() > 32 * WORDS;
    }

    /**
     * The word-wise difference modulo 2^192; true when it borrowed.
     */
    static boolean subtractWithBorrow(P384ModularElement e, P384ModularElement operand) {
        BigInteger difference = e.toBigInteger().subtract(operand.toBigInteger());
        e.fromBigInteger(wrap(difference, WORDS));
        return difference.signum() < 0;
    }

    void fromBigInteger(BigInteger value) {
        long[] w = toWords(value, WORDS);
        w0 = w[0]; w1 = w[1]; w2 = w[2]; w3 = w[3]; w4 = w[4]; w5 = w[5];
    }

    BigInteger toBigInteger() {
        return fromWords(w0, w1, w2, w3, w4, w5);
    }
}
