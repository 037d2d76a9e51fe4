/*
 * Reduces a value given as sixteen 32-bit words modulo curve.prime by packing the words into a
 * 64-byte big-endian magnitude and letting BigInteger do the division. CurveContextA uses it for
 * every prime other than the P-256 one, so it takes the same word layout as WideReducerB, with c0
 * the least significant word and c15 the most.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

final class BigIntegerReducer implements ModReducer {

    /**
     * Only its prime is read, as the modulus.
     */
    final CurveContextA curve;

    BigIntegerReducer(CurveContextA curve) {
        this.curve = curve;
    }

    // packs the sixteen 32-bit words (c0 least significant) big-endian and reduces them with BigInteger
    public void mod(long c0, long c1, long c2, long c3, long c4, long c5, long c6, long c7,
                    long c8, long c9, long c10, long c11, long c12, long c13, long c14, long c15,
                    PointAccum8 result) {

        // Sixteen words of four bytes each; index 0 holds the top byte of c15 and index 63 the low
        // byte of c0.
        byte[] mag = new byte[8 * 8];
        // Each (byte) cast keeps the low 8 bits of the shifted word, so bits above bit 31 of any
        // input are dropped rather than carried into the next word.
        mag[0] = (byte) (c15 >>> 24);
        mag[1] = (byte) (c15 >>> 16);
        mag[2] = (byte) (c15 >>> 8);
        mag[3] = (byte) c15;

        mag[4] = (byte) (c14 >>> 24);
        mag[5] = (byte) (c14 >>> 16);
        mag[6] = (byte) (c14 >>> 8);
        mag[7] = (byte) c14;

        mag[8] = (byte) (c13 >>> 24);
        mag[9] = (byte) (c13 >>> 16);
        mag[10] = (byte) (c13 >>> 8);
        mag[11] = (byte) c13;

        mag[12] = (byte) (c12 >>> 24);
        mag[13] = (byte) (c12 >>> 16);
        mag[14] = (byte) (c12 >>> 8);
        mag[15] = (byte) c12;

        mag[16] = (byte) (c11 >>> 24);
        mag[17] = (byte) (c11 >>> 16);
        mag[18] = (byte) (c11 >>> 8);
        mag[19] = (byte) c11;

        mag[20] = (byte) (c10 >>> 24);
        mag[21] = (byte) (c10 >>> 16);
        mag[22] = (byte) (c10 >>> 8);
        mag[23] = (byte) c10;

        mag[24] = (byte) (c9 >>> 24);
        mag[25] = (byte) (c9 >>> 16);
        mag[26] = (byte) (c9 >>> 8);
        mag[27] = (byte) c9;

        mag[28] = (byte) (c8 >>> 24);
        mag[29] = (byte) (c8 >>> 16);
        mag[30] = (byte) (c8 >>> 8);
        mag[31] = (byte) c8;
        mag[32] = (byte) (c7 >>> 24);
        mag[33] = (byte) (c7 >>> 16);
        mag[34] = (byte) (c7 >>> 8);
        mag[35] = (byte) c7;

        mag[36] = (byte) (c6 >>> 24);
        mag[37] = (byte) (c6 >>> 16);
        mag[38] = (byte) (c6 >>> 8);
        mag[39] = (byte) c6;

        mag[40] = (byte) (c5 >>> 24);
        mag[41] = (byte) (c5 >>> 16);
        mag[42] = (byte) (c5 >>> 8);
        mag[43] = (byte) c5;

        mag[44] = (byte) (c4 >>> 24);
        mag[45] = (byte) (c4 >>> 16);
        mag[46] = (byte) (c4 >>> 8);
        mag[47] = (byte) c4;

        mag[48] = (byte) (c3 >>> 24);
        mag[49] = (byte) (c3 >>> 16);
        mag[50] = (byte) (c3 >>> 8);
        mag[51] = (byte) c3;

        mag[52] = (byte) (c2 >>> 24);
        mag[53] = (byte) (c2 >>> 16);
        mag[54] = (byte) (c2 >>> 8);
        mag[55] = (byte) c2;

        mag[56] = (byte) (c1 >>> 24);
        mag[57] = (byte) (c1 >>> 16);
        mag[58] = (byte) (c1 >>> 8);
        mag[59] = (byte) c1;

        mag[60] = (byte) (c0 >>> 24);
        mag[61] = (byte) (c0 >>> 16);
        mag[62] = (byte) (c0 >>> 8);
        mag[63] = (byte) c0;

        // Signum 1 makes the bytes an unsigned magnitude, so a set top bit in mag[0] does not make
        // the value negative; for example c0 = 5 with all other words zero gives 5.
        BigInteger toReduce = new BigInteger(1, mag);
        // BigInteger.mod returns a value in [0, prime), which is then stored into result.
        result.setValue(toReduce.mod(curve.prime));
    }
}
