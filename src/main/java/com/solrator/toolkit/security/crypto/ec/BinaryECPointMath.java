package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECParameterSpec;

/**
 * <p>
 * Binary EC point math.
 * </p>
 */
final class BinaryECPointMath extends ECPointMath {
    /**
     * Entry i is 1 << i, for i from 0 to 31.
     */
    final static int powersOfTwo[] = { 0x00000001, 0x00000002, 0x00000004, 0x00000008, 0x00000010, 0x00000020, 0x00000040, 0x00000080,
            0x00000100, 0x00000200, 0x00000400, 0x00000800, 0x00001000, 0x00002000, 0x00004000, 0x00008000, 0x00010000, 0x00020000,
            0x00040000, 0x00080000, 0x00100000, 0x00200000, 0x00400000, 0x00800000, 0x01000000, 0x02000000, 0x04000000, 0x08000000,
            0x10000000, 0x20000000, 0x40000000, 0x80000000 };
    int fieldDegree;
    BinaryElement reductionElement;
    BinaryElement precomputed[];
    BinaryElement wideTemp;

    /**
     * <p>
     * Binary EC point math instantiation with specification of reduction element.
     * </p>
     *
     * @param parameters EC domain parameters to generate reduction element for.
     */
    BinaryECPointMath(final ECParameterSpec parameters) {
        // While super runs, ECPointMath already builds curveA and the scratch elements through
        // zeroElement and newBinaryElement. fieldSize is set by then, but fieldDegree,
        // reductionElement and precomputed are still 0 or null.
        super(parameters);
        // Only characteristic-2 fields are accepted; any other field type throws
        // ClassCastException here.
        final ECFieldF2m characteristic2 = (ECFieldF2m) parameters.getCurve().getField();
        final BigInteger reductionPolynomial = characteristic2.getReductionPolynomial();
        // bitLength counts the x^m term, so a degree-163 polynomial gives fieldDegree 164.
        fieldDegree = reductionPolynomial.bitLength();
        reductionElement = new BinaryElement(this, reductionPolynomial, fieldDegree);
        // precomputed[i] is the reduction polynomial f times the polynomial whose bits are i,
        // multiplied without carries; for example, precomputed[5] = (f << 2) xor f. Each shifted
        // entry gets one more bit of width so its top bit is kept.
        precomputed = new BinaryElement[16];
        precomputed[0] = new BinaryElement(this, fieldDegree);
        precomputed[1] = reductionElement;
        precomputed[2] = new BinaryElement(this, reductionElement.toBigInteger(), fieldDegree + 1);
        precomputed[2].shiftLeft();
        precomputed[3] = new BinaryElement(this, precomputed[2]);
        precomputed[3].xorWith(precomputed[1]);
        precomputed[4] = new BinaryElement(this, precomputed[2].toBigInteger(), fieldDegree + 2);
        precomputed[4].shiftLeft();
        precomputed[5] = new BinaryElement(this, precomputed[4]);
        precomputed[5].xorWith(precomputed[1]);
        precomputed[6] = new BinaryElement(this, precomputed[4]);
        precomputed[6].xorWith(precomputed[2]);
        precomputed[7] = new BinaryElement(this, precomputed[4]);
        precomputed[7].xorWith(precomputed[3]);
        precomputed[8] = new BinaryElement(this, precomputed[4].toBigInteger(), fieldDegree + 3);
        precomputed[8].shiftLeft();
        precomputed[9] = new BinaryElement(this, precomputed[8]);
        precomputed[9].xorWith(precomputed[1]);
        precomputed[10] = new BinaryElement(this, precomputed[8]);
        precomputed[10].xorWith(precomputed[2]);
        precomputed[11] = new BinaryElement(this, precomputed[8]);
        precomputed[11].xorWith(precomputed[3]);
        precomputed[12] = new BinaryElement(this, precomputed[8]);
        precomputed[12].xorWith(precomputed[4]);
        precomputed[13] = new BinaryElement(this, precomputed[8]);
        precomputed[13].xorWith(precomputed[5]);
        precomputed[14] = new BinaryElement(this, precomputed[8]);
        precomputed[14].xorWith(precomputed[6]);
        precomputed[15] = new BinaryElement(this, precomputed[8]);
        precomputed[15].xorWith(precomputed[7]);
        // The shift binds after the add, giving (31 + fieldSize) << 1, so fieldSize 163 gives 388.
        wideTemp = new BinaryElement(this, 31 + fieldSize << 1);
    }

    /**
     * <p>
     * Binary element instantiation.
     * </p>
     *
     * @return Binary element sized for this field.
     */
    BinaryElement zeroElement() {
        return new BinaryElement(this, fieldSize);
    }

    /**
     * <p>
     * Binary element instantiation convenience method to cast generic field element to this type.
     * </p>
     *
     * @param e A generic field element.
     * @return A Binary element duplicated from the generic value provided that can be used for further elliptic curve math operations.
     */
    BinaryElement newBinaryElement(final FieldElement e) {
        return new BinaryElement(this, e);
    }

    /**
     * <p>
     * Binary element instantiation from an integer value.
     * </p>
     *
     * @param v A field element value.
     * @return A Binary element instance representing the value provided that can be used for further elliptic curve math operations.
     */
    BinaryElement newBinaryElement(final BigInteger v) {
        return new BinaryElement(this, v, fieldSize);
    }

    /** {@inheritDoc} */
    @Override
    AbstractBinaryElement fromElement(final FieldElement e) {
        return newBinaryElement(e);
    }

    /** {@inheritDoc} */
    @Override
    AbstractBinaryElement elementFromBigInteger(final BigInteger v) {
        return newBinaryElement(v);
    }

    /** {@inheritDoc} */
    @Override
    AbstractBinaryElement newZeroElement() {
        return zeroElement();
    }

    /** {@inheritDoc} */
    @Override
    FieldElement copyOf(final FieldElement e) {
        return newBinaryElement(e);
    }

    /** {@inheritDoc} */
    @Override
    FieldElement fromBigInteger(final BigInteger v) {
        return newBinaryElement(v);
    }

    /** {@inheritDoc} */
    @Override
    FieldElement one() {
        return newBinaryElement(BigInteger.ONE);
    }
}
