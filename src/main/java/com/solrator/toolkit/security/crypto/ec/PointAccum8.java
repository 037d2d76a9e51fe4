package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link CurveContextA}: eight 32-bit words w0 (least significant) to w7.
 * Products are reduced by the curve's {@link ModReducer}, which works on the words directly.
 */
final class PointAccum8 extends AbstractFieldElement {

    private static final int WORDS = 8;

    private final CurveContextA curve;
    long w0, w1, w2, w3, w4, w5, w6, w7;

    PointAccum8(CurveContextA curve) {
        super(curve);
        this.curve = curve;
    }

    PointAccum8(CurveContextA curve, BigInteger value) {
        this(curve);
        fromBigInteger(value);
    }

    PointAccum8(CurveContextA curve, FieldElement value) {
        this(curve);
        copyFrom(value);
    }

    void multiply(FieldElement operand, FieldElement result) {
        long[] c = toWords(toBigInteger().multiply(operand.toBigInteger()), 2 * WORDS);
        curve.reducer.mod(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], c[12], c[13],
            c[14], c[15], (PointAccum8) result);
    }

    /**
     * The word-wise sum modulo 2^256; true when it carried out of the top word.
     */
    boolean add(PointAccum8 operand) {
        BigInteger sum = toBigInteger().add(operand.toBigInteger());
        fromBigInteger(wrap(sum, WORDS));
        return sum.bitLength() > 32 * WORDS;
    }

    /**
     * The word-wise difference modulo 2^256; true when it borrowed.
     */
    boolean subtract(PointAccum8 operand) {
        BigInteger difference = toBigInteger().subtract(operand.toBigInteger());
        fromBigInteger(wrap(difference, WORDS));
        return difference.signum() < 0;
    }

    boolean isAtLeast(PointAccum8 operand) {
        return isGreaterOrEqual(operand);
    }

    void fromBigInteger(BigInteger value) {
        long[] w = toWords(value, WORDS);
        w0 = w[0]; w1 = w[1]; w2 = w[2]; w3 = w[3]; w4 = w[4]; w5 = w[5]; w6 = w[6]; w7 = w[7];
    }

    BigInteger toBigInteger() {
        return fromWords(w0, w1, w2, w3, w4, w5, w6, w7);
    }
}
