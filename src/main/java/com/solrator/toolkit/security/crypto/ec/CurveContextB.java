package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve context whose field elements are all PointAccum9; it selects no reducer of its own.
 */
final class CurveContextB extends AbstractJacobianCurve {
    PointAccum9 workElement;

    CurveContextB(ECParameterSpec curve) {
        super(curve);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element type other than PointAccum9.
        this.workElement = (PointAccum9) element;
    }

    PointAccum9 newPoint() {
        return new PointAccum9(this);
    }

    PointAccum9 fromInteger(BigInteger val) {
        return new PointAccum9(this, val);
    }

    PointAccum9 fromAffine(FieldElement val) {
        return new PointAccum9(this, val);
    }

    @Override
    AbstractFieldElement copyElement(FieldElement element) {
        return fromAffine(element);
    }

    @Override
    AbstractFieldElement elementFromValue(BigInteger element) {
        return fromInteger(element);
    }

    @Override
    AbstractFieldElement newElement() {
        return newPoint();
    }

    @Override
    FieldElement copyOf(FieldElement value) {
        return fromAffine(value);
    }

    @Override
    FieldElement fromBigInteger(BigInteger value) {
        return fromInteger(value);
    }

    @Override
    FieldElement one() {
        return newPoint();
    }
}
