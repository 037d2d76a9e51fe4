/*
 * Reduces a fourteen-word value (32-bit words, c0 lowest) modulo the 224-bit prime in the mod
 * comment. It folds c7 to c13 into seven low words with signed carries, then clears the leftover
 * carry using the modulus in curve.workElement.
 */
package com.solrator.toolkit.security.crypto.ec;

final class WideReducerA implements ModReducer224 {

    final P224JacobianCurve curve;

    WideReducerA(P224JacobianCurve curve) {
        this.curve = curve;
    }

    /**
     * for a prime in the form 2^224 - 2^96 + 1
     */
    public void mod(long c0, long c1, long c2, long c3, long c4, long c5, long c6, long c7, long c8, long c9, long c10,
                    long c11, long c12, long c13, P224ModularElement result) {

        // 2^224 is congruent to 2^96 - 1, so c7 and c11 both add to word 3 and subtract from word
        // 0 and are summed once; likewise c8/c12 and c9/c13.
        long sl7 = c7 + c11;
        long sl8 = c8 + c12;
        long sl9 = c9 + c13;

        result.l0 = (c0 - sl7) & 0xffffffffL;
        // The arithmetic shift keeps borrows: c0 - sl7 = -1 gives l0 = 0xffffffff and carry -1.
        long signedCarry = (c0 - sl7) >> 32;
        result.l1 = (c1 + (signedCarry - sl8)) & 0xffffffffL;
        signedCarry = (c1 + (signedCarry - sl8)) >> 32;
        result.l2 = (c2 + (signedCarry - sl9)) & 0xffffffffL;
        signedCarry = (c2 + (signedCarry - sl9)) >> 32;
        result.l3 = (c3 + (signedCarry + sl7 - c10)) & 0xffffffffL;
        signedCarry = (c3 + (signedCarry + sl7 - c10)) >> 32;
        result.l4 = (c4 + (signedCarry + sl8 - c11)) & 0xffffffffL;
        signedCarry = (c4 + (signedCarry + sl8 - c11)) >> 32;
        result.l5 = (c5 + (signedCarry + sl9 - c12)) & 0xffffffffL;
        signedCarry = (c5 + (signedCarry + sl9 - c12)) >> 32;
        result.l6 = (c6 + (signedCarry + c10 - c13)) & 0xffffffffL;
        signedCarry = (c6 + (signedCarry + c10 - c13)) >> 32;


        // The carry out of word 6 counts multiples of 2^224; the counter moves only when add or
        // subtract returns true.
        while (signedCarry < 0) {
            if (result.add(curve.workElement))
                signedCarry += 1;
        }
        while (signedCarry > 0) {
            if (result.subtract(curve.workElement))
                signedCarry -= 1;
        }
        if (result.isAtLeast(curve.workElement))
            result.subtract(curve.workElement);
    }
}
