/*
 * Reduces a product by converting it to 768 bits of 32-bit words, reducing them with
 * BouncyCastle's P-384 field routine into 12 words, and storing the result in the given element.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

import org.bouncycastle.math.ec.custom.sec.SecP384R1Field;
import org.bouncycastle.math.raw.Nat;

/**
 * {@link FieldReducer} for the prime 2^384 - 2^128 - 2^96 + 2^32 - 1, by the word-wise fast
 * reduction of BouncyCastle.
 */
final class ReducerK implements FieldReducer {

    final CurveContextC curve;

    ReducerK(CurveContextC curve) {
        this.curve = curve;
    }

    public void reduce(BigInteger product, PointAccum10 result) {
        // The product of two 384-bit elements fits in 768 bits, which is the width this conversion
        // expects.
        int[] wide = Nat.fromBigInteger(768, product);
        int[] reduced = Nat.create(12);
        SecP384R1Field.reduce(wide, reduced);
        result.fromBigInteger(Nat.toBigInteger(12, reduced));
    }
}
