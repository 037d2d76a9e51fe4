/*
 * Supplies P521FieldElement instances to AbstractJacobianCurve. Every factory override forwards to
 * createElement, createFromValue or createFromCopy, each of which passes this context to the new
 * element's constructor and returns the concrete type.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

/**
 * Curve context whose field elements are P521FieldElement; it selects no reducer of its own.
 */
final class CurveContextF extends AbstractJacobianCurve {
    /**
     * Work element, set only through setWorkElement.
     */
    P521FieldElement workElement;

    CurveContextF(ECParameterSpec curve) {
        super(curve);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element type other than P521FieldElement.
        this.workElement = (P521FieldElement) element;
    }

    P521FieldElement createElement() {
        return new P521FieldElement(this);
    }

    /**
     * The BigInteger is passed on unchanged, with no range check or reduction here.
     */
    P521FieldElement createFromValue(BigInteger val) {
        return new P521FieldElement(this, val);
    }

    P521FieldElement createFromCopy(FieldElement val) {
        return new P521FieldElement(this, val);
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
        // This builds the element exactly as newElement does, with the one-argument constructor,
        // so its value is whatever that constructor sets.
        return createElement();
    }
}
