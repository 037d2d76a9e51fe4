/*
 * Builds the PointAccum9 field elements that AbstractJacobianCurve asks for, passing this context
 * to each new element's constructor. Every abstract factory override forwards to one of three
 * typed create methods, which return PointAccum9 directly so package code needs no cast.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve context whose field elements are all PointAccum9; it selects no reducer of its own.
 */
final class CurveContextB extends AbstractJacobianCurve {
    /**
     * Holds the element given to setWorkElement; it stays null until that call.
     */
    PointAccum9 workElement;

    CurveContextB(ECParameterSpec curve) {
        super(curve);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element type other than PointAccum9.
        this.workElement = (PointAccum9) element;
    }

    PointAccum9 createElement() {
        return new PointAccum9(this);
    }

    PointAccum9 createFromValue(BigInteger val) {
        return new PointAccum9(this, val);
    }

    PointAccum9 createFromCopy(FieldElement val) {
        return new PointAccum9(this, val);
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
        // This builds the element just as newElement does, so its value is whatever the
        // one-argument PointAccum9 constructor sets.
        return createElement();
    }
}
