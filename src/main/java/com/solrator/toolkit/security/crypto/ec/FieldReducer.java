package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Reduces a double-width product modulo the prime of a {@link CurveContextC} into a
 * {@link PointAccum10}.
 */
interface FieldReducer {
    void reduce(BigInteger product, PointAccum10 result);
}
