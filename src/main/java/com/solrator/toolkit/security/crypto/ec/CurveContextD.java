/*
 * Curve context whose field elements are PointAccum11 values, each created with this context
 * passed in. It chooses no reducer in its constructor; it only keeps the element given to
 * setWorkElement and routes every abstract factory override to one of its three typed create
 * methods.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class CurveContextD extends AbstractJacobianCurve {
    PointAccum11 workElement;

    CurveContextD(ECParameterSpec curve) {
        super(curve);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element that is not a PointAccum11.
        this.workElement = (PointAccum11) element;
    }

    PointAccum11 createElement() {
        return new PointAccum11(this);
    }

    PointAccum11 createFromValue(BigInteger val) {
        return new PointAccum11(this, val);
    }

    PointAccum11 createFromCopy(FieldElement val) {
        return new PointAccum11(this, val);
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
