package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link CurveContextC}, held as a BigInteger; products are reduced by the
 * curve's {@link FieldReducer}.
 */
final class PointAccum10 extends AbstractFieldElement {

    private final CurveContextC curve;
    private BigInteger value = BigInteger.ZERO;

    PointAccum10(CurveContextC curve) {
        super(curve);
        this.curve = curve;
    }

    PointAccum10(CurveContextC curve, BigInteger value) {
        this(curve);
        fromBigInteger(value);
    }

    PointAccum10(CurveContextC curve, FieldElement value) {
        this(curve);
        copyFrom(value);
    }

    void multiply(FieldElement operand, FieldElement result) {
        curve.reducer.reduce(value.multiply(operand.toBigInteger()), (PointAccum10) result);
    }

    void fromBigInteger(BigInteger value) {
        this.value = value;
    }

    BigInteger toBigInteger() {
        return value;
    }
}
