package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve context whose field elements are PointAccum10.
 */
final class CurveContextC extends AbstractJacobianCurve {
    /**
     * Work element used by the reducers, set through setWorkElement.
     */
    PointAccum10 workElement;
    FieldReducer reducer;

    CurveContextC(ECParameterSpec curve) {
        super(curve);
        // dedicated reduction for one specific prime, the other reducer for any other prime
        if (EcParameterFactory.FAST_REDUCTION_PRIME.equals(prime))
            reducer = new ReducerK(this);
        else
            reducer = new ReducerN(this);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element type other than PointAccum10.
        this.workElement = (PointAccum10) element;
    }

    PointAccum10 newPoint() {
        return new PointAccum10(this);
    }

    PointAccum10 fromInteger(BigInteger val) {
        return new PointAccum10(this, val);
    }

    PointAccum10 fromAffine(FieldElement val) {
        return new PointAccum10(this, val);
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
