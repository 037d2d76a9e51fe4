package com.solrator.toolkit.security.crypto.ec;

/**
 * Reduces a 512-bit product, given as sixteen 32-bit words (least significant first), modulo the
 * 256-bit prime of a {@link CurveContextA} into a {@link PointAccum8}.
 */
interface ModReducer {
    void mod(long c0, long c1, long c2, long c3, long c4, long c5, long c6, long c7, long c8, long c9, long c10,
             long c11, long c12, long c13, long c14, long c15, PointAccum8 result);
}
