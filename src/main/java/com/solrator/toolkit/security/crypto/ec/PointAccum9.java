package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link CurveContextB}, held as a BigInteger; the field operations are those of
 * {@link AbstractFieldElement}.
 */
final class PointAccum9 extends AbstractFieldElement {

    private BigInteger value = BigInteger.ZERO;

    PointAccum9(CurveContextB curve) {
        super(curve);
    }

    PointAccum9(CurveContextB curve, BigInteger value) {
        super(curve);
        fromBigInteger(value);
    }

    PointAccum9(CurveContextB curve, FieldElement value) {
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
