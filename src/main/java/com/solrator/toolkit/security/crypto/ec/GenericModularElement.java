package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element of a {@link GenericJacobianCurve}, held as a BigInteger; the field operations are those of
 * {@link AbstractFieldElement}.
 */
final class GenericModularElement extends AbstractFieldElement {

    private BigInteger value = BigInteger.ZERO;

    GenericModularElement(GenericJacobianCurve curve) {
        super(curve);
    }

    GenericModularElement(GenericJacobianCurve curve, BigInteger value) {
        super(curve);
        fromBigInteger(value);
    }

    GenericModularElement(GenericJacobianCurve curve, FieldElement value) {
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
