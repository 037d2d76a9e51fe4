package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * {@link FieldReducer} for any prime: a BigInteger remainder.
 */
final class ReducerN implements FieldReducer {

    final CurveContextC curve;

    ReducerN(CurveContextC curve) {
        this.curve = curve;
    }

    public void reduce(BigInteger product, PointAccum10 result) {
        result.fromBigInteger(product.mod(curve.prime));
    }
}
