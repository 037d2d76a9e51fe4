/*
 * Curve context whose field elements are PointAccum8 values, each built with this context passed
 * in; the abstract factory overrides only forward to the three typed create methods. The
 * constructor fixes the reducer once from the prime. workElement, installed by setWorkElement, is
 * what WideReducerB reads as the modulus, so it must be set before that reducer runs.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;

final class CurveContextA extends AbstractJacobianCurve {
    PointAccum8 workElement;
    ModReducer reducer;

    CurveContextA(ECParameterSpec curve) {
        super(curve);
        // dedicated word-wise reduction for the P-256 prime, BigInteger reduction for any other prime
        if (EcParameterFactory.P256_PRIME.equals(prime))
            reducer = new WideReducerB(this);
        else
            reducer = new BigIntegerReducer(this);
    }

    @Override
    void setWorkElement(AbstractFieldElement element) {
        // Throws ClassCastException for any element that is not a PointAccum8.
        this.workElement = (PointAccum8) element;
    }

    PointAccum8 createElement() {
        return new PointAccum8(this);
    }

    PointAccum8 createFromValue(BigInteger val) {
        return new PointAccum8(this, val);
    }

    PointAccum8 createFromCopy(FieldElement val) {
        return new PointAccum8(this, val);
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
        // Built exactly as newElement() builds its element.
        return createElement();
    }
}
