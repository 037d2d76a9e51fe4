/*
 * Curve context whose field elements are LongArrayFieldElement values built with this context
 * passed in. It chooses no reducer; the abstract factory overrides forward to the typed create
 * methods, and workElement keeps the last element passed to setWorkElement.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class CurveContextE extends AbstractJacobianCurve {
    LongArrayFieldElement workElement;

    CurveContextE(ECParameterSpec curve) {
        super(curve);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element that is not a LongArrayFieldElement.
        this.workElement = (LongArrayFieldElement) element;
    }

    LongArrayFieldElement createElement() {
        // New and integer-built elements take their length from fieldSize. createFromCopy passes no
        // size.
        return new LongArrayFieldElement(this, fieldSize);
    }

    LongArrayFieldElement createFromValue(BigInteger val) {
        return new LongArrayFieldElement(this, val, fieldSize);
    }

    LongArrayFieldElement createFromCopy(FieldElement val) {
        return new LongArrayFieldElement(this, val);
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
        // Goes through createElement, so it gets the same fieldSize-based length as newElement().
        return createElement();
    }
}
