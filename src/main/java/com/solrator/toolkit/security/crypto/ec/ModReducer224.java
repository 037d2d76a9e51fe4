package com.solrator.toolkit.security.crypto.ec;

/**
 * Reduces a 448-bit product, given as fourteen 32-bit words (least significant first), modulo the
 * 224-bit prime of a {@link P224JacobianCurve} into a {@link P224ModularElement}.
 */
interface ModReducer224 {
    void mod(long w0, long w1, long w2, long w3, long w4, long w5, long w6, long w7, long w8, long w9, long w10,
             long w11, long w12, long w13, P224ModularElement result);
}
