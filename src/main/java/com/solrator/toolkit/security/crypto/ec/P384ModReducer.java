package com.solrator.toolkit.security.crypto.ec;

/**
 * An implementation of {@link ModReducer384} that reduces by word-wise
 * additions, for use with the prime {@link EcParameterFactory#P192_PRIME}.
 */
final class P384ModReducer implements ModReducer384 {

	/** Curve that holds modulus to reduce against. */
	final P384JacobianCurve curve;

	/**
	 * Constructs an instance of this reducer.
	 *
	 * @param curve curve with modulus p to reduce against.
	 */
	P384ModReducer(P384JacobianCurve curve) {
		this.curve = curve;
	}

	/**
	 * Reduce the given 12-digit base-2^32 number
	 * {w11, w10, w9, w8, w7, w6, w5, w4, w3, w2, w1, w0} modulo the
	 * prime field modulus and store the result in result.
	 */
	@Override public void mod(long w0, long w1,  long w2,  long w3,
			          long w4,  long w5,  long w6,  long w7,
			          long w8,  long w9,  long w10, long w11,
		                  P384ModularElement result) {
		// these sums are used twice below so precompute result
		long w10_w6  = w6 + w10;
		// Inputs are 32-bit words, so each sum below is at most a few words plus a carry. This
		// stays far below the long range.
		long w11_w7  = w7 + w11;

		long sum0 = w0 + w10_w6;
		// Only the low 32 bits are stored; sum0 >> 32 carries into the next word.
		P384ModularElement.setW0(result, sum0 & 0xffffffffL);
		long sum1 = w1 + ((sum0 >> 32) + w11_w7);
		P384ModularElement.setW1(result, sum1 & 0xffffffffL);
		long sum2 = w2 + ((sum1 >> 32) + w10_w6 + w8);
		P384ModularElement.setW2(result, sum2 & 0xffffffffL);
		long sum3 = w3 + ((sum2 >> 32) + w11_w7 + w9);
		P384ModularElement.setW3(result, sum3 & 0xffffffffL);
		long sum4 = w4 + ((sum3 >> 32) + w8 + w10);
		P384ModularElement.setW4(result, sum4 & 0xffffffffL);
		long sum5 = w5 + ((sum4 >> 32) + w9 + w11);
		P384ModularElement.setW5(result, sum5 & 0xffffffffL);

		// Carry left above the sixth word, which may be negative.
		long carry = sum5 >> 32;
		// correct the remaining carry by adding or subtracting the modulus
		while (carry < 0L)
			if (P384ModularElement.addWithCarry(result, curve.workElement))
				carry += 1L;
		// The count drops only when subtractWithBorrow returns true, so the loop repeats until it has.
		while (carry > 0L)
			if (P384ModularElement.subtractWithBorrow(result, curve.workElement))
				carry -= 1L;
		// A last comparison leaves the result in [0, modulus).
		if (result.isGreaterOrEqual(curve.workElement))
			P384ModularElement.subtractWithBorrow(result, curve.workElement);
	}
}
