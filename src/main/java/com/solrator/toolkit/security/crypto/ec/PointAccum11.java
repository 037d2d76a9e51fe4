package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link CurveContextD}, held as a BigInteger; the field operations are those of
 * {@link AbstractFieldElement}.
 */
final class PointAccum11 extends AbstractFieldElement {

    private BigInteger value = BigInteger.ZERO;

    PointAccum11(CurveContextD curve) {
        super(curve);
    }

    PointAccum11(CurveContextD curve, BigInteger value) {
        super(curve);
        fromBigInteger(value);
    }

    PointAccum11(CurveContextD curve, FieldElement value) {
        super(curve);
        copyFrom(value);
    }

    void fromBigInteger(BigInteger value) {
        this.value = value;
    }

    BigInteger toBigInteger() {
        return value;
    }
}
