/*
 * Reduces a 448-bit value, given as fourteen 32-bit words with w0 least significant, modulo the
 * curve's prime. It packs the words into a big-endian byte array and lets BigInteger perform the
 * division, so it works for any prime. P224JacobianCurve uses it whenever the prime is not
 * EcParameterFactory.P224_PRIME.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * An implementation of {@link ModReducer224} which performs modular
 * reduction against any prime using generic java.math.BigInteger operations.
 */
final class GenericModReducer224 implements ModReducer224 {

	/** Curve that holds modulus to reduce against. */
	final P224JacobianCurve curve;

	/**
	 * Constructs an instance of this reducer.
	 *
	 * @param curve curve with modulus p to reduce against.
	 */
	GenericModReducer224(P224JacobianCurve curve) {
		this.curve = curve;
	}

	/**
	 * Reduce the 14-digit base-2^32 product modulo the prime
	 */
	public void mod(long w0, long w1, long w2, long w3, long w4, long w5, long w6, long w7, long w8, long w9, long w10, long w11, long w12, long w13, P224ModularElement result) {

		// Word wk fills bytes 52 - 4k through 55 - 4k, most significant byte first; only the low
		// 32 bits of each long are kept, so callers must pass words already in 0..2^32-1 or the
		// bits above are lost.
		byte[] bytes = new byte[56];
		bytes[0]  = (byte) (w13 >>> 24);
		bytes[1]  = (byte) (w13 >>> 16);
		bytes[2]  = (byte) (w13 >>> 8);
		bytes[3]  = (byte) (w13);
		bytes[4]  = (byte) (w12 >>> 24);
		bytes[5]  = (byte) (w12 >>> 16);
		bytes[6]  = (byte) (w12 >>> 8);
		bytes[7]  = (byte) (w12);
		bytes[8]  = (byte) (w11 >>> 24);
		bytes[9]  = (byte) (w11 >>> 16);
		bytes[10] = (byte) (w11 >>> 8);
		bytes[11] = (byte) (w11);
		bytes[12] = (byte) (w10 >>> 24);
		bytes[13] = (byte) (w10 >>> 16);
		bytes[14] = (byte) (w10 >>> 8);
		bytes[15] = (byte) (w10);
		bytes[16] = (byte) (w9 >>> 24);
		bytes[17] = (byte) (w9 >>> 16);
		bytes[18] = (byte) (w9 >>> 8);
		bytes[19] = (byte) (w9);
		bytes[20] = (byte) (w8 >>> 24);
		bytes[21] = (byte) (w8 >>> 16);
		bytes[22] = (byte) (w8 >>> 8);
		bytes[23] = (byte) (w8);
		bytes[24] = (byte) (w7 >>> 24);
		bytes[25] = (byte) (w7 >>> 16);
		bytes[26] = (byte) (w7 >>> 8);
		bytes[27] = (byte) (w7);
		bytes[28] = (byte) (w6 >>> 24);
		bytes[29] = (byte) (w6 >>> 16);
		bytes[30] = (byte) (w6 >>> 8);
		bytes[31] = (byte) (w6);
		bytes[32] = (byte) (w5 >>> 24);
		bytes[33] = (byte) (w5 >>> 16);
		bytes[34] = (byte) (w5 >>> 8);
		bytes[35] = (byte) (w5);
		bytes[36] = (byte) (w4 >>> 24);
		bytes[37] = (byte) (w4 >>> 16);
		bytes[38] = (byte) (w4 >>> 8);
		bytes[39] = (byte) (w4);
		bytes[40] = (byte) (w3 >>> 24);
		bytes[41] = (byte) (w3 >>> 16);
		bytes[42] = (byte) (w3 >>> 8);
		bytes[43] = (byte) (w3);
		bytes[44] = (byte) (w2 >>> 24);
		bytes[45] = (byte) (w2 >>> 16);
		bytes[46] = (byte) (w2 >>> 8);
		bytes[47] = (byte) (w2);
		bytes[48] = (byte) (w1 >>> 24);
		bytes[49] = (byte) (w1 >>> 16);
		bytes[50] = (byte) (w1 >>> 8);
		bytes[51] = (byte) (w1);
		bytes[52] = (byte) (w0 >>> 24);
		bytes[53] = (byte) (w0 >>> 16);
		bytes[54] = (byte) (w0 >>> 8);
		bytes[55] = (byte) (w0);

		// Signum 1 reads the bytes as unsigned; for example w0 = 1 and w1 = 1 with the rest zero
		// give 2^32 + 1 before the mod.
		BigInteger bigInt = (new BigInteger(1, bytes)).mod(curve.prime);
		result.set(bigInt);
	}
}
