package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link P224JacobianCurve}: seven 32-bit words l0 (least significant) to l6.
 * Products are reduced by the curve's {@link ModReducer224}, which works on the words directly.
 */
final class P224ModularElement extends AbstractFieldElement {

    private static final int WORDS = 7;

    private final P224JacobianCurve curve;
    long l0, l1, l2, l3, l4, l5, l6;

    P224ModularElement(P224JacobianCurve curve) {
        super(curve);
        this.curve = curve;
    }

    P224ModularElement(P224JacobianCurve curve, BigInteger value) {
        this(curve);
        fromBigInteger(value);
    }

    P224ModularElement(P224JacobianCurve curve, FieldElement value) {
        this(curve);
        copyFrom(value);
    }

    void multiply(FieldElement operand, FieldElement result) {
        long[] w = toWords(toBigInteger().multiply(operand.toBigInteger()), 2 * WORDS);
        curve.reducer.mod(w[0], w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9], w[10], w[11], w[12], w[13],
            (P224ModularElement) result);
    }

    /**
     * The word-wise sum modulo 2^224; true when it carried out of the top word.
     */
    boolean add(P224ModularElement operand) {
        BigInteger sum = toBigInteger().add(operand.toBigInteger());
        fromBigInteger(wrap(sum, WORDS));
        return sum.bitLength() > 32 * WORDS;
    }

    /**
     * The word-wise difference modulo 2^224; true when it borrowed.
     */
    boolean subtract(P224ModularElement operand) {
        BigInteger difference = toBigInteger().subtract(operand.toBigInteger());
        fromBigInteger(wrap(difference, WORDS));
        return difference.signum() < 0;
    }

    boolean isAtLeast(P224ModularElement operand) {
        return isGreaterOrEqual(operand);
    }

    void fromBigInteger(BigInteger value) {
        long[] w = toWords(value, WORDS);
        l0 = w[0]; l1 = w[1]; l2 = w[2]; l3 = w[3]; l4 = w[4]; l5 = w[5]; l6 = w[6];
    }

    BigInteger toBigInteger() {
        return fromWords(l0, l1, l2, l3, l4, l5, l6);
    }
}
