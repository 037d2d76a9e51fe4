package com.solrator.toolkit.security.crypto.ec;

/**
 * Reduces a 384-bit product, given as twelve 32-bit words (least significant first), modulo the
 * 192-bit prime of a {@link P384JacobianCurve} into a {@link P384ModularElement}.
 */
interface ModReducer384 {
    void mod(long w0, long w1, long w2, long w3, long w4, long w5, long w6, long w7, long w8, long w9, long w10,
             long w11, P384ModularElement result);
}
