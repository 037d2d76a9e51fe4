/*
 * Reduces a sixteen-word value (32-bit words, c0 lowest) modulo the P-256 prime, the case
 * CurveContextA routes here. Words c8 to c15 are folded into the eight low words with signed
 * carries passed upward. The carry left above word 7 is then cleared by adding or subtracting the
 * modulus in curve.workElement.
 */
package com.solrator.toolkit.security.crypto.ec;

final class WideReducerB implements ModReducer {

    final CurveContextA curve;

    WideReducerB(CurveContextA curve) {
        this.curve = curve;
    }

    /**
     * for a prime in the form 2^256 - 2^224 + 2^192 + 2^96 - 1
     */
    public void mod(long c0, long c1, long c2, long c3, long c4, long c5, long c6, long c7, long c8, long c9, long c10, long c11, long c12, long c13, long c14, long c15, PointAccum8 result) {

        // Neighbouring high words are summed once because several coefficients below use them in
        // pairs.
        long sl8 = c8 + c9;
        long sl9 = c9 + c10;
        long sl10 = c10 + c11;
        long sl11 = c11 + c12;
        long sl12 = c12 + c13;
        long sl13 = c13 + c14;
        long sl14 = c14 + c15;

        // Since 2^256 is congruent to 2^224 - 2^192 - 2^96 + 1, c8 = 1 alone adds 1 to words 0 and
        // 7 and subtracts 1 from words 3 and 6, which is exactly its share here.
        result.w0 = (c0 + (sl8 - (sl11 + sl13))) & 0xffffffffL;
        long signedCarry = (c0 + (sl8 - (sl11 + sl13))) >> 32;
        result.w1 = (c1 + (signedCarry + sl9 - (sl12 + sl14))) & 0xffffffffL;
        signedCarry = (c1 + (signedCarry + sl9 - (sl12 + sl14))) >> 32;
        result.w2 = (c2 + (signedCarry + sl10 - (sl13 + c15))) & 0xffffffffL;
        signedCarry = (c2 + (signedCarry + sl10 - (sl13 + c15))) >> 32;
        result.w3 = (c3 + (signedCarry + (sl11 << 1) + c13 - (c15 + sl8))) & 0xffffffffL;
        signedCarry = (c3 + (signedCarry + (sl11 << 1) + c13 - (c15 + sl8))) >> 32;
        result.w4 = (c4 + (signedCarry + (sl12 << 1) + c14 - sl9)) & 0xffffffffL;
        signedCarry = (c4 + (signedCarry + (sl12 << 1) + c14 - sl9)) >> 32;
        result.w5 = (c5 + (signedCarry + (sl13 << 1) + c15 - sl10)) & 0xffffffffL;
        signedCarry = (c5 + (signedCarry + (sl13 << 1) + c15 - sl10)) >> 32;
        result.w6 = (c6 + (signedCarry + (sl14 << 1) + sl13 - sl8)) & 0xffffffffL;
        signedCarry = (c6 + (signedCarry + (sl14 << 1) + sl13 - sl8)) >> 32;
        // c15 enters word 7 with weight three, as (c15 << 1) + c15.
        result.w7 = (c7 + (signedCarry + (c15 << 1) + c15 + c8 - (sl10 + sl12))) & 0xffffffffL;
        signedCarry = (c7 + (signedCarry + (c15 << 1) + c15 + c8 - (sl10 + sl12))) >> 32;


        // With each input below 2^32 these sums stay well inside a long; the final carry counts
        // multiples of 2^256 and changes only when add or subtract returns true.
        while (signedCarry < 0) {
            if (result.add(curve.workElement))
                signedCarry += 1;
        }
        while (signedCarry > 0) {
            if (result.subtract(curve.workElement))
                signedCarry -= 1;
        }
        // Ends with the result below the modulus held in curve.workElement.
        if (result.isAtLeast(curve.workElement))
            result.subtract(curve.workElement);
    }
}
