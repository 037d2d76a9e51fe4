/*
 * Curve context whose field elements are PointAccum10 values created with this context passed in,
 * with the abstract factory overrides forwarding to the typed create methods. The FieldReducer is
 * chosen once in the constructor from the inherited prime and then stays fixed; workElement holds
 * whatever element setWorkElement was last given.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class CurveContextC extends AbstractJacobianCurve {
    PointAccum10 workElement;
    FieldReducer reducer;

    CurveContextC(ECParameterSpec curve) {
        // prime, compared just below, is an inherited field, read only after the superclass
        // constructor has run.
        super(curve);
        // dedicated reduction for one specific prime, the other reducer for any other prime
        if (EcParameterFactory.FAST_REDUCTION_PRIME.equals(prime))
            reducer = new ReducerK(this);
        else
            reducer = new ReducerN(this);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element that is not a PointAccum10.
        this.workElement = (PointAccum10) element;
    }

    PointAccum10 createElement() {
        return new PointAccum10(this);
    }

    PointAccum10 createFromValue(BigInteger val) {
        return new PointAccum10(this, val);
    }

    PointAccum10 createFromCopy(FieldElement val) {
        return new PointAccum10(this, val);
    }

    @Override
    AbstractFieldElement copyElement(FieldElement element) {
        return createFromCopy(element);
    }

    @Override
    AbstractFieldElement elementFromValue(BigInteger element) {
        return createFromValue(element);
    }

    @Override
    AbstractFieldElement newElement() {
        return createElement();
    }

    @Override
    FieldElement copyOf(FieldElement value) {
        return createFromCopy(value);
    }

    @Override
    FieldElement fromBigInteger(BigInteger value) {
        return createFromValue(value);
    }

    @Override
    FieldElement one() {
        return createElement();
    }
}
