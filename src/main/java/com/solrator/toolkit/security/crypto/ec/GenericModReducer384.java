package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * An implementation of {@link ModReducer384} which performs modular
 * reduction against any prime using generic java.math.BigInteger operations.
 */
final class GenericModReducer384 implements ModReducer384 {

	/** Curve that holds modulus to reduce against. */
	final P384JacobianCurve curve;

	/**
	 * Constructs an instance of this reducer.
	 *
	 * @param curve curve with modulus p to reduce against.
	 */
	GenericModReducer384(P384JacobianCurve curve) {
		// The reducer reads curve.prime on each call.
		this.curve = curve;
	}

	/**
	 * Reduce the given 12-digit base-2^32 number {w11, w10, w9, w8, w7, w6,
	 * w5, w4, w3, w2, w1, w0} modulo the prime field modulus and store the
	 * result in result.
	 */
	public void mod(long w0, long w1, long w2, long w3, long w4, long w5,
	                long w6, long w7, long w8, long w9, long w10, long w11,
	                P384ModularElement result) {

		// Packs the words big-endian, with w11 most significant, into 48 bytes. Only the low 32
		// bits of each word are kept, so carries must already be propagated. For example, w0 = 1
		// with all others 0 gives 1.
		byte[] bytes = new byte[48];
		bytes[0] = (byte) (w11 >>> 24);
		bytes[1] = (byte) (w11 >>> 16);
		bytes[2] = (byte) (w11 >>> 8);
		bytes[3] = (byte) (w11);
		bytes[4] = (byte) (w10 >>> 24);
		bytes[5] = (byte) (w10 >>> 16);
		bytes[6] = (byte) (w10 >>> 8);
		bytes[7] = (byte) (w10);
		bytes[8] = (byte) (w9 >>> 24);
		bytes[9] = (byte) (w9 >>> 16);
		bytes[10] = (byte) (w9 >>> 8);
		bytes[11] = (byte) (w9);
		bytes[12] = (byte) (w8 >>> 24);
		bytes[13] = (byte) (w8 >>> 16);
		bytes[14] = (byte) (w8 >>> 8);
		bytes[15] = (byte) (w8);
		bytes[16] = (byte) (w7 >>> 24);
		bytes[17] = (byte) (w7 >>> 16);
		bytes[18] = (byte) (w7 >>> 8);
		bytes[19] = (byte) (w7);
		bytes[20] = (byte) (w6 >>> 24);
		bytes[21] = (byte) (w6 >>> 16);
		bytes[22] = (byte) (w6 >>> 8);
		bytes[23] = (byte) (w6);
		bytes[24] = (byte) (w5 >>> 24);
		bytes[25] = (byte) (w5 >>> 16);
		bytes[26] = (byte) (w5 >>> 8);
		bytes[27] = (byte) (w5);
		bytes[28] = (byte) (w4 >>> 24);
		bytes[29] = (byte) (w4 >>> 16);
		bytes[30] = (byte) (w4 >>> 8);
		bytes[31] = (byte) (w4);
		bytes[32] = (byte) (w3 >>> 24);
		bytes[33] = (byte) (w3 >>> 16);
		bytes[34] = (byte) (w3 >>> 8);
		bytes[35] = (byte) (w3);
		bytes[36] = (byte) (w2 >>> 24);
		bytes[37] = (byte) (w2 >>> 16);
		bytes[38] = (byte) (w2 >>> 8);
		bytes[39] = (byte) (w2);
		bytes[40] = (byte) (w1 >>> 24);
		bytes[41] = (byte) (w1 >>> 16);
		bytes[42] = (byte) (w1 >>> 8);
		bytes[43] = (byte) (w1);
		bytes[44] = (byte) (w0 >>> 24);
		bytes[45] = (byte) (w0 >>> 16);
		bytes[46] = (byte) (w0 >>> 8);
		bytes[47] = (byte) (w0);

		// Sign 1 reads the bytes as unsigned. mod leaves a value in [0, p).
		BigInteger bigInt = new BigInteger(1, bytes);
		bigInt = bigInt.mod(curve.prime);
		result.set(bigInt);
	}
}
