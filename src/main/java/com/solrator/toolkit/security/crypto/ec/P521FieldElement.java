/*
 * Keeps a residue modulo context.workElement as seventeen 32-bit limbs in long fields and changes
 * them in place. add, subtract and doubleValue run a carry or borrow chain over the limbs, then
 * correct the result once through the private helpers addLimbs and subtractLimbs. multiply and
 * square build a full 33-limb product column by column in local variables and hand it to reduce,
 * which folds the bits above bit 520 back onto the low bits and writes a destination element.
 * isGreaterOrEqual supplies the final comparison with the modulus. The modulus is always read from
 * this element's own context, never from the operand's.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Field element for the 521-bit prime field. When their inputs are below context.workElement, add,
 * subtract, multiply, square and doubleValue leave their results below it as well. Every other
 * FieldElement passed in must also be a P521FieldElement, or the casts throw ClassCastException.
 */
final class P521FieldElement extends AbstractFieldElement {
	// 17 little-endian limbs of 32 bits; limb16 holds only the top 9 bits
	private long limb0, limb1, limb2, limb3, limb4, limb5, limb6, limb7;
	private long limb8, limb9, limb10, limb11, limb12, limb13, limb14, limb15;
	/**
	 * Arithmetic writes mask limb16 with 0x1FF, so it stays below 512; products that involve it
	 * stay under 2^41, and its square is under 2^18.
	 */
	private long limb16;

	/**
	 * context.workElement is the modulus that every reducing step subtracts, or adds back after a
	 * borrow.
	 */
	final CurveContextF context;

	/**
	 * Java leaves every limb at its default of zero, so a new element holds 0 until a setter or an
	 * operation writes it.
	 */
	P521FieldElement(CurveContextF context) {
		super(context);
		// The typed field is where add, subtract, reduce and doubleValue read their modulus; it is
		// passed straight to addLimbs and subtractLimbs, which take a P521FieldElement.
		this.context = context;
	}

	/**
	 * Fills the limbs through fromBigInteger, which keeps only the last 66 bytes of the value's
	 * two's-complement form.
	 */
	P521FieldElement(CurveContextF context, BigInteger value) {
		super(context);
		this.context = context;
		fromBigInteger(value);
	}

	/**
	 * Copies source's limbs only; this element keeps the context passed here, not source's.
	 */
	P521FieldElement(CurveContextF context, FieldElement source) {
		super(context);
		this.context = context;
		copyFrom(source);
	}

	/**
	 * Adds ft into this modulo context.workElement. Both values must be below the modulus, so the sum is
	 * below twice it and one subtraction is enough. When the sum reaches 2^521, the carry is
	 * dropped and the subtraction's borrow is ignored; the two wraps cancel modulo 2^521. Example:
	 * 2^520 + 2^520 leaves all limbs zero with a carry, and 0 - (2^521 - 1) wrapped at 2^521 gives
	 * 1, which is 2^521 modulo 2^521 - 1.
	 */
	@Override
	void add(FieldElement ft) {
		P521FieldElement src = (P521FieldElement) ft;

		// addLimbs has already written the 521 low bits of the sum into this. A carry means the
		// stored limbs are sum - 2^521, and since the sum is below twice the modulus they are
		// already below it, so the subtraction runs without a comparison.
		if (addLimbs(src)) {
			subtractLimbs(context.workElement);
		}
		else {
			// Without a carry the sum fits in 521 bits but may lie anywhere from the modulus up to
			// just under twice it. Equality counts as greater here, so a sum exactly equal to the
			// modulus becomes 0.
			if (isGreaterOrEqual(context.workElement)) {
				subtractLimbs(context.workElement);
			}
		}
	}

	// 17 limbs
	private boolean addLimbs(P521FieldElement src) {
		final long mask = 0xFFFFFFFFL;
		// c carries each column's overflow into the next. Both limbs are below 2^32, so a column
		// total is at most 2^33 - 1 and fits a long with room to spare.
		long c = 0L;

		// The first column has no incoming carry; c += is the same as c = here because c starts at
		// 0.
		limb0 = (c += limb0 + src.limb0) & mask;
		// >>> is used because c is never negative in addition; the shifted value is 0 or 1, the
		// carry from the column below.
		limb1 = (c = (c >>> Integer.SIZE) + limb1 + src.limb1) & mask;
		limb2 = (c = (c >>> Integer.SIZE) + limb2 + src.limb2) & mask;
		limb3 = (c = (c >>> Integer.SIZE) + limb3 + src.limb3) & mask;
		limb4 = (c = (c >>> Integer.SIZE) + limb4 + src.limb4) & mask;
		limb5 = (c = (c >>> Integer.SIZE) + limb5 + src.limb5) & mask;
		limb6 = (c = (c >>> Integer.SIZE) + limb6 + src.limb6) & mask;
		limb7 = (c = (c >>> Integer.SIZE) + limb7 + src.limb7) & mask;
		limb8 = (c = (c >>> Integer.SIZE) + limb8 + src.limb8) & mask;
		limb9 = (c = (c >>> Integer.SIZE) + limb9 + src.limb9) & mask;
		limb10 = (c = (c >>> Integer.SIZE) + limb10 + src.limb10) & mask;
		limb11 = (c = (c >>> Integer.SIZE) + limb11 + src.limb11) & mask;
		limb12 = (c = (c >>> Integer.SIZE) + limb12 + src.limb12) & mask;
		limb13 = (c = (c >>> Integer.SIZE) + limb13 + src.limb13) & mask;
		limb14 = (c = (c >>> Integer.SIZE) + limb14 + src.limb14) & mask;
		limb15 = (c = (c >>> Integer.SIZE) + limb15 + src.limb15) & mask;
		// The top limb keeps only 9 bits. With both top limbs below 512 and a carry of at most 1,
		// the column is at most 1023, so what is left above bit 8 is 0 or 1.
		limb16 = (c = (c >>> Integer.SIZE) + limb16 + src.limb16) & 0x1FFL;
		c >>>= 9;
		// True only when the 521-bit sum overflowed. add acts on it, while subtract ignores it
		// because there it equals the 2^521 a borrow added.
		return (c > 0L) ? true : false;
	}

	/**
	 * Subtracts ft modulo context.workElement. A negative limb difference has wrapped to value + 2^521.
	 * Adding the modulus back and dropping that addition's carry leaves value + modulus. Example:
	 * 0 - 1 wraps to 2^521 - 1; adding 2^521 - 1 and dropping 2^521 gives 2^521 - 2, the modulus
	 * minus one.
	 */
	@Override
	void subtract(FieldElement ft) {
		P521FieldElement src = (P521FieldElement) ft;

		// A borrow means this held less than ft, and the limbs now hold this - ft + 2^521. Adding
		// the modulus gives this - ft + modulus + 2^521, and the carry out of bit 520 drops the
		// 2^521.
		if (subtractLimbs(src)) {
			// The carry addLimbs reports here is exactly the wrap the borrow introduced, so
			// dropping it is what leaves the result below the modulus.
			addLimbs(context.workElement);
		}
	}

	// 17 limbs
	private boolean subtractLimbs(P521FieldElement src) {
		// Also used as the reducing step of add, reduce and doubleValue, always with
		// context.workElement as src.
		final long mask = 0xFFFFFFFFL;
		// c is signed here. After each column, c >> 32 is 0 or -1, the borrow into the next
		// column; >> copies the sign bit, which the >>> in addLimbs would not.
		long c = 0L;

		// & mask keeps the two's-complement low 32 bits, so a negative column is stored as
		// difference + 2^32 while the -1 travels on in c. Example: limb0 = 0 and src.limb0 = 1
		// give c = -1, limb0 = 0xFFFFFFFF, and the next column starts with -1.
		limb0 = (c += limb0 - src.limb0) & mask;
		limb1 = (c = (c >> Integer.SIZE) + limb1 - src.limb1) & mask;
		limb2 = (c = (c >> Integer.SIZE) + limb2 - src.limb2) & mask;
		limb3 = (c = (c >> Integer.SIZE) + limb3 - src.limb3) & mask;
		limb4 = (c = (c >> Integer.SIZE) + limb4 - src.limb4) & mask;
		limb5 = (c = (c >> Integer.SIZE) + limb5 - src.limb5) & mask;
		limb6 = (c = (c >> Integer.SIZE) + limb6 - src.limb6) & mask;
		limb7 = (c = (c >> Integer.SIZE) + limb7 - src.limb7) & mask;
		limb8 = (c = (c >> Integer.SIZE) + limb8 - src.limb8) & mask;
		limb9 = (c = (c >> Integer.SIZE) + limb9 - src.limb9) & mask;
		limb10 = (c = (c >> Integer.SIZE) + limb10 - src.limb10) & mask;
		limb11 = (c = (c >> Integer.SIZE) + limb11 - src.limb11) & mask;
		limb12 = (c = (c >> Integer.SIZE) + limb12 - src.limb12) & mask;
		limb13 = (c = (c >> Integer.SIZE) + limb13 - src.limb13) & mask;
		limb14 = (c = (c >> Integer.SIZE) + limb14 - src.limb14) & mask;
		limb15 = (c = (c >> Integer.SIZE) + limb15 - src.limb15) & mask;
		// The top column keeps 9 bits; a borrow out of bit 520 leaves c negative, with its upper
		// bits all set.
		limb16 = (c = (c >> Integer.SIZE) + limb16 - src.limb16) & 0x1FFL;
		// The arithmetic shift keeps the sign, so c is negative exactly when the whole 521-bit
		// subtraction borrowed.
		c >>= 9;
		// True means the stored limbs wrapped by 2^521. reduce counts these wraps, while add and
		// doubleValue ignore them when they cancel a dropped carry.
		return ( c < 0L) ? true : false;
	}

	// 17 limbs; each column adds the carry, the high halves of the
	// previous column's products and the low halves of its own products
	@Override
	void multiply(FieldElement ft1, FieldElement ft2) {
		// Writes this * ft1 modulo context.workElement into ft2. All limbs are read into locals before
		// reduce writes, so ft2 may be this or ft1. A limb product can reach (2^32 - 1)^2, which
		// is above Long.MAX_VALUE, so it may look negative; >>> 32 and & mask read its two
		// unsigned halves exactly. A column holds at most 17 low halves, 17 high halves and a
		// small carry, each under 2^32. It stays under 2^38 and never overflows a long.
		final long mask = 0xFFFFFFFFL;
		// this is the left factor and ft1 the right; both casts run before any limb is read, so a
		// wrong subtype fails without touching ft2.
		P521FieldElement src = (P521FieldElement) ft1;
		P521FieldElement r = (P521FieldElement) ft2;

		// x_i holds this element's limb i and y_i holds ft1's; column k below pairs every x_i with
		// the y_j for which i + j is k or k - 1.
		long x0 = limb0;
		long y0 = src.limb0;

		long x1 = limb1;
		long y1 = src.limb1;

		long x2 = limb2;
		long y2 = src.limb2;

		long x3 = limb3;
		long y3 = src.limb3;

		long x4 = limb4;
		long y4 = src.limb4;

		long x5 = limb5;
		long y5 = src.limb5;

		long x6 = limb6;
		long y6 = src.limb6;

		long x7 = limb7;
		long y7 = src.limb7;

		long x8 = limb8;
		long y8 = src.limb8;

		long x9 = limb9;
		long y9 = src.limb9;

		long x10 = limb10;
		long y10 = src.limb10;

		long x11 = limb11;
		long y11 = src.limb11;

		long x12 = limb12;
		long y12 = src.limb12;

		long x13 = limb13;
		long y13 = src.limb13;

		long x14 = limb14;
		long y14 = src.limb14;

		long x15 = limb15;
		long y15 = src.limb15;

		long x16 = limb16;
		long y16 = src.limb16;

		// Example: x0 = y0 = 0xFFFFFFFF gives w0 = 0xFFFFFFFE00000001, a negative long; z0 becomes
		// 1 and >>> 32 moves 0xFFFFFFFE into column 1 unsigned.
		long w0 = x0 * y0;
		long z0 = w0 & mask;  // (z0)
		// z is the running column total, reused for every column; z_k keeps its low 32 bits, and z
		// >>> 32 starts the next column.
		long z = (w0 >>> Integer.SIZE) + (x0 * y1 & mask) + (x1 * y0 & mask);  // (z1)
		long z1 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y1 >>> Integer.SIZE) + (x1 * y0 >>> Integer.SIZE) +
			(x0 * y2 & mask) + (x1 * y1 & mask) + (x2 * y0 & mask);  // (z2)
		long z2 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y2 >>> Integer.SIZE) + (x1 * y1 >>> Integer.SIZE) +
			(x2 * y0 >>> Integer.SIZE) +
			(x0 * y3 & mask) + (x1 * y2 & mask) + (x2 * y1 & mask) + (x3 * y0 & mask);  // (z3)
		long z3 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y3 >>> Integer.SIZE) + (x1 * y2 >>> Integer.SIZE) +
			(x2 * y1 >>> Integer.SIZE) + (x3 * y0 >>> Integer.SIZE) +
			(x0 * y4 & mask) + (x1 * y3 & mask) + (x2 * y2 & mask) + (x3 * y1 & mask) +
			(x4 * y0 & mask);  // (z4)
		long z4 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y4 >>> Integer.SIZE) + (x1 * y3 >>> Integer.SIZE) +
			(x2 * y2 >>> Integer.SIZE) + (x3 * y1 >>> Integer.SIZE) + (x4 * y0 >>> Integer.SIZE) +
			(x0 * y5 & mask) + (x1 * y4 & mask) + (x2 * y3 & mask) + (x3 * y2 & mask) +
			(x4 * y1 & mask) + (x5 * y0 & mask);  // (z5)
		long z5 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y5 >>> Integer.SIZE) + (x1 * y4 >>> Integer.SIZE) +
			(x2 * y3 >>> Integer.SIZE) + (x3 * y2 >>> Integer.SIZE) + (x4 * y1 >>> Integer.SIZE) +
			(x5 * y0 >>> Integer.SIZE) +
			(x0 * y6 & mask) + (x1 * y5 & mask) + (x2 * y4 & mask) + (x3 * y3 & mask) +
			(x4 * y2 & mask) + (x5 * y1 & mask) + (x6 * y0 & mask);  // (z6)
		long z6 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y6 >>> Integer.SIZE) + (x1 * y5 >>> Integer.SIZE) +
			(x2 * y4 >>> Integer.SIZE) + (x3 * y3 >>> Integer.SIZE) + (x4 * y2 >>> Integer.SIZE) +
			(x5 * y1 >>> Integer.SIZE) + (x6 * y0 >>> Integer.SIZE) +
			(x0 * y7 & mask) + (x1 * y6 & mask) + (x2 * y5 & mask) + (x3 * y4 & mask) +
			(x4 * y3 & mask) + (x5 * y2 & mask) + (x6 * y1 & mask) + (x7 * y0 & mask);  // (z7)
		long z7 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y7 >>> Integer.SIZE) + (x1 * y6 >>> Integer.SIZE) +
			(x2 * y5 >>> Integer.SIZE) + (x3 * y4 >>> Integer.SIZE) + (x4 * y3 >>> Integer.SIZE) +
			(x5 * y2 >>> Integer.SIZE) + (x6 * y1 >>> Integer.SIZE) + (x7 * y0 >>> Integer.SIZE) +
			(x0 * y8 & mask) + (x1 * y7 & mask) + (x2 * y6 & mask) + (x3 * y5 & mask) +
			(x4 * y4 & mask) + (x5 * y3 & mask) + (x6 * y2 & mask) + (x7 * y1 & mask) +
			(x8 * y0 & mask);  // (z8)
		long z8 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y8 >>> Integer.SIZE) + (x1 * y7 >>> Integer.SIZE) +
			(x2 * y6 >>> Integer.SIZE) + (x3 * y5 >>> Integer.SIZE) + (x4 * y4 >>> Integer.SIZE) +
			(x5 * y3 >>> Integer.SIZE) + (x6 * y2 >>> Integer.SIZE) + (x7 * y1 >>> Integer.SIZE) +
			(x8 * y0 >>> Integer.SIZE) +
			(x0 * y9 & mask) + (x1 * y8 & mask) + (x2 * y7 & mask) + (x3 * y6 & mask) +
			(x4 * y5 & mask) + (x5 * y4 & mask) + (x6 * y3 & mask) + (x7 * y2 & mask) +
			(x8 * y1 & mask) + (x9 * y0 & mask);  // (z9)
		long z9 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y9 >>> Integer.SIZE) + (x1 * y8 >>> Integer.SIZE) +
			(x2 * y7 >>> Integer.SIZE) + (x3 * y6 >>> Integer.SIZE) + (x4 * y5 >>> Integer.SIZE) +
			(x5 * y4 >>> Integer.SIZE) + (x6 * y3 >>> Integer.SIZE) + (x7 * y2 >>> Integer.SIZE) +
			(x8 * y1 >>> Integer.SIZE) + (x9 * y0 >>> Integer.SIZE) +
			(x0 * y10 & mask) + (x1 * y9 & mask) + (x2 * y8 & mask) + (x3 * y7 & mask) +
			(x4 * y6 & mask) + (x5 * y5 & mask) + (x6 * y4 & mask) + (x7 * y3 & mask) +
			(x8 * y2 & mask) + (x9 * y1 & mask) + (x10 * y0 & mask);  // (z10)
		long z10 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y10 >>> Integer.SIZE) + (x1 * y9 >>> Integer.SIZE) +
			(x2 * y8 >>> Integer.SIZE) + (x3 * y7 >>> Integer.SIZE) + (x4 * y6 >>> Integer.SIZE) +
			(x5 * y5 >>> Integer.SIZE) + (x6 * y4 >>> Integer.SIZE) + (x7 * y3 >>> Integer.SIZE) +
			(x8 * y2 >>> Integer.SIZE) + (x9 * y1 >>> Integer.SIZE) + (x10 * y0 >>> Integer.SIZE) +
			(x0 * y11 & mask) + (x1 * y10 & mask) + (x2 * y9 & mask) + (x3 * y8 & mask) +
			(x4 * y7 & mask) + (x5 * y6 & mask) + (x6 * y5 & mask) + (x7 * y4 & mask) +
			(x8 * y3 & mask) + (x9 * y2 & mask) + (x10 * y1 & mask) + (x11 * y0 & mask);  // (z11)
		long z11 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y11 >>> Integer.SIZE) + (x1 * y10 >>> Integer.SIZE) +
			(x2 * y9 >>> Integer.SIZE) + (x3 * y8 >>> Integer.SIZE) + (x4 * y7 >>> Integer.SIZE) +
			(x5 * y6 >>> Integer.SIZE) + (x6 * y5 >>> Integer.SIZE) + (x7 * y4 >>> Integer.SIZE) +
			(x8 * y3 >>> Integer.SIZE) + (x9 * y2 >>> Integer.SIZE) + (x10 * y1 >>> Integer.SIZE) +
			(x11 * y0 >>> Integer.SIZE) +
			(x0 * y12 & mask) + (x1 * y11 & mask) + (x2 * y10 & mask) + (x3 * y9 & mask) +
			(x4 * y8 & mask) + (x5 * y7 & mask) + (x6 * y6 & mask) + (x7 * y5 & mask) +
			(x8 * y4 & mask) + (x9 * y3 & mask) + (x10 * y2 & mask) + (x11 * y1 & mask) +
			(x12 * y0 & mask);  // (z12)
		long z12 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y12 >>> Integer.SIZE) + (x1 * y11 >>> Integer.SIZE) +
			(x2 * y10 >>> Integer.SIZE) + (x3 * y9 >>> Integer.SIZE) + (x4 * y8 >>> Integer.SIZE) +
			(x5 * y7 >>> Integer.SIZE) + (x6 * y6 >>> Integer.SIZE) + (x7 * y5 >>> Integer.SIZE) +
			(x8 * y4 >>> Integer.SIZE) + (x9 * y3 >>> Integer.SIZE) + (x10 * y2 >>> Integer.SIZE) +
			(x11 * y1 >>> Integer.SIZE) + (x12 * y0 >>> Integer.SIZE) +
			(x0 * y13 & mask) + (x1 * y12 & mask) + (x2 * y11 & mask) + (x3 * y10 & mask) +
			(x4 * y9 & mask) + (x5 * y8 & mask) + (x6 * y7 & mask) + (x7 * y6 & mask) +
			(x8 * y5 & mask) + (x9 * y4 & mask) + (x10 * y3 & mask) + (x11 * y2 & mask) +
			(x12 * y1 & mask) + (x13 * y0 & mask);  // (z13)
		long z13 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y13 >>> Integer.SIZE) + (x1 * y12 >>> Integer.SIZE) +
			(x2 * y11 >>> Integer.SIZE) + (x3 * y10 >>> Integer.SIZE) + (x4 * y9 >>> Integer.SIZE) +
			(x5 * y8 >>> Integer.SIZE) + (x6 * y7 >>> Integer.SIZE) + (x7 * y6 >>> Integer.SIZE) +
			(x8 * y5 >>> Integer.SIZE) + (x9 * y4 >>> Integer.SIZE) + (x10 * y3 >>> Integer.SIZE) +
			(x11 * y2 >>> Integer.SIZE) + (x12 * y1 >>> Integer.SIZE) + (x13 * y0 >>> Integer.SIZE) +
			(x0 * y14 & mask) + (x1 * y13 & mask) + (x2 * y12 & mask) + (x3 * y11 & mask) +
			(x4 * y10 & mask) + (x5 * y9 & mask) + (x6 * y8 & mask) + (x7 * y7 & mask) +
			(x8 * y6 & mask) + (x9 * y5 & mask) + (x10 * y4 & mask) + (x11 * y3 & mask) +
			(x12 * y2 & mask) + (x13 * y1 & mask) + (x14 * y0 & mask);  // (z14)
		long z14 = z & mask;
		z = (z >>> Integer.SIZE) + (x0 * y14 >>> Integer.SIZE) + (x1 * y13 >>> Integer.SIZE) +
			(x2 * y12 >>> Integer.SIZE) + (x3 * y11 >>> Integer.SIZE) + (x4 * y10 >>> Integer.SIZE) +
			(x5 * y9 >>> Integer.SIZE) + (x6 * y8 >>> Integer.SIZE) + (x7 * y7 >>> Integer.SIZE) +
			(x8 * y6 >>> Integer.SIZE) + (x9 * y5 >>> Integer.SIZE) + (x10 * y4 >>> Integer.SIZE) +
			(x11 * y3 >>> Integer.SIZE) + (x12 * y2 >>> Integer.SIZE) + (x13 * y1 >>> Integer.SIZE) +
			(x14 * y0 >>> Integer.SIZE) +
			(x0 * y15 & mask) + (x1 * y14 & mask) + (x2 * y13 & mask) + (x3 * y12 & mask) +
			(x4 * y11 & mask) + (x5 * y10 & mask) + (x6 * y9 & mask) + (x7 * y8 & mask) +
			(x8 * y7 & mask) + (x9 * y6 & mask) + (x10 * y5 & mask) + (x11 * y4 & mask) +
			(x12 * y3 & mask) + (x13 * y2 & mask) + (x14 * y1 & mask) + (x15 * y0 & mask);  // (z15)
		long z15 = z & mask;
		// Column 16 is the widest: all seventeen low halves x_i * y_(16-i) together with the
		// sixteen high halves from column 15 and the carry.
		z = (z >>> Integer.SIZE) + (x0 * y15 >>> Integer.SIZE) + (x1 * y14 >>> Integer.SIZE) +
			(x2 * y13 >>> Integer.SIZE) + (x3 * y12 >>> Integer.SIZE) + (x4 * y11 >>> Integer.SIZE) +
			(x5 * y10 >>> Integer.SIZE) + (x6 * y9 >>> Integer.SIZE) + (x7 * y8 >>> Integer.SIZE) +
			(x8 * y7 >>> Integer.SIZE) + (x9 * y6 >>> Integer.SIZE) + (x10 * y5 >>> Integer.SIZE) +
			(x11 * y4 >>> Integer.SIZE) + (x12 * y3 >>> Integer.SIZE) + (x13 * y2 >>> Integer.SIZE) +
			(x14 * y1 >>> Integer.SIZE) + (x15 * y0 >>> Integer.SIZE) +
			(x0 * y16 & mask) + (x1 * y15 & mask) + (x2 * y14 & mask) + (x3 * y13 & mask) +
			(x4 * y12 & mask) + (x5 * y11 & mask) + (x6 * y10 & mask) + (x7 * y9 & mask) +
			(x8 * y8 & mask) + (x9 * y7 & mask) + (x10 * y6 & mask) + (x11 * y5 & mask) +
			(x12 * y4 & mask) + (x13 * y3 & mask) + (x14 * y2 & mask) + (x15 * y1 & mask) +
			(x16 * y0 & mask);  // (z16)
		long z16 = z & mask;
		// From column 17 on, x0 and y0 drop out of the low-half terms, so column k takes low
		// halves for i from k - 16 to 16 and one fewer term each step.
		z = (z >>> Integer.SIZE) + (x0 * y16 >>> Integer.SIZE) + (x1 * y15 >>> Integer.SIZE) +
			(x2 * y14 >>> Integer.SIZE) + (x3 * y13 >>> Integer.SIZE) + (x4 * y12 >>> Integer.SIZE) +
			(x5 * y11 >>> Integer.SIZE) + (x6 * y10 >>> Integer.SIZE) + (x7 * y9 >>> Integer.SIZE) +
			(x8 * y8 >>> Integer.SIZE) + (x9 * y7 >>> Integer.SIZE) + (x10 * y6 >>> Integer.SIZE) +
			(x11 * y5 >>> Integer.SIZE) + (x12 * y4 >>> Integer.SIZE) + (x13 * y3 >>> Integer.SIZE) +
			(x14 * y2 >>> Integer.SIZE) + (x15 * y1 >>> Integer.SIZE) + (x16 * y0 >>> Integer.SIZE) +
			(x1 * y16 & mask) + (x2 * y15 & mask) + (x3 * y14 & mask) + (x4 * y13 & mask) +
			(x5 * y12 & mask) + (x6 * y11 & mask) + (x7 * y10 & mask) + (x8 * y9 & mask) +
			(x9 * y8 & mask) + (x10 * y7 & mask) + (x11 * y6 & mask) + (x12 * y5 & mask) +
			(x13 * y4 & mask) + (x14 * y3 & mask) + (x15 * y2 & mask) + (x16 * y1 & mask);  // (z17)
		long z17 = z & mask;
		z = (z >>> Integer.SIZE) + (x1 * y16 >>> Integer.SIZE) + (x2 * y15 >>> Integer.SIZE) +
			(x3 * y14 >>> Integer.SIZE) + (x4 * y13 >>> Integer.SIZE) + (x5 * y12 >>> Integer.SIZE) +
			(x6 * y11 >>> Integer.SIZE) + (x7 * y10 >>> Integer.SIZE) + (x8 * y9 >>> Integer.SIZE) +
			(x9 * y8 >>> Integer.SIZE) + (x10 * y7 >>> Integer.SIZE) + (x11 * y6 >>> Integer.SIZE) +
			(x12 * y5 >>> Integer.SIZE) + (x13 * y4 >>> Integer.SIZE) + (x14 * y3 >>> Integer.SIZE) +
			(x15 * y2 >>> Integer.SIZE) + (x16 * y1 >>> Integer.SIZE) +
			(x2 * y16 & mask) + (x3 * y15 & mask) + (x4 * y14 & mask) + (x5 * y13 & mask) +
			(x6 * y12 & mask) + (x7 * y11 & mask) + (x8 * y10 & mask) + (x9 * y9 & mask) +
			(x10 * y8 & mask) + (x11 * y7 & mask) + (x12 * y6 & mask) + (x13 * y5 & mask) +
			(x14 * y4 & mask) + (x15 * y3 & mask) + (x16 * y2 & mask);  // (z18)
		long z18 = z & mask;
		z = (z >>> Integer.SIZE) + (x2 * y16 >>> Integer.SIZE) + (x3 * y15 >>> Integer.SIZE) +
			(x4 * y14 >>> Integer.SIZE) + (x5 * y13 >>> Integer.SIZE) + (x6 * y12 >>> Integer.SIZE) +
			(x7 * y11 >>> Integer.SIZE) + (x8 * y10 >>> Integer.SIZE) + (x9 * y9 >>> Integer.SIZE) +
			(x10 * y8 >>> Integer.SIZE) + (x11 * y7 >>> Integer.SIZE) + (x12 * y6 >>> Integer.SIZE) +
			(x13 * y5 >>> Integer.SIZE) + (x14 * y4 >>> Integer.SIZE) + (x15 * y3 >>> Integer.SIZE) +
			(x16 * y2 >>> Integer.SIZE) +
			(x3 * y16 & mask) + (x4 * y15 & mask) + (x5 * y14 & mask) + (x6 * y13 & mask) +
			(x7 * y12 & mask) + (x8 * y11 & mask) + (x9 * y10 & mask) + (x10 * y9 & mask) +
			(x11 * y8 & mask) + (x12 * y7 & mask) + (x13 * y6 & mask) + (x14 * y5 & mask) +
			(x15 * y4 & mask) + (x16 * y3 & mask);  // (z19)
		long z19 = z & mask;
		z = (z >>> Integer.SIZE) + (x3 * y16 >>> Integer.SIZE) + (x4 * y15 >>> Integer.SIZE) +
			(x5 * y14 >>> Integer.SIZE) + (x6 * y13 >>> Integer.SIZE) + (x7 * y12 >>> Integer.SIZE) +
			(x8 * y11 >>> Integer.SIZE) + (x9 * y10 >>> Integer.SIZE) + (x10 * y9 >>> Integer.SIZE) +
			(x11 * y8 >>> Integer.SIZE) + (x12 * y7 >>> Integer.SIZE) + (x13 * y6 >>> Integer.SIZE) +
			(x14 * y5 >>> Integer.SIZE) + (x15 * y4 >>> Integer.SIZE) + (x16 * y3 >>> Integer.SIZE) +
			(x4 * y16 & mask) + (x5 * y15 & mask) + (x6 * y14 & mask) + (x7 * y13 & mask) +
			(x8 * y12 & mask) + (x9 * y11 & mask) + (x10 * y10 & mask) + (x11 * y9 & mask) +
			(x12 * y8 & mask) + (x13 * y7 & mask) + (x14 * y6 & mask) + (x15 * y5 & mask) +
			(x16 * y4 & mask);  // (z20)
		long z20 = z & mask;
		z = (z >>> Integer.SIZE) + (x4 * y16 >>> Integer.SIZE) + (x5 * y15 >>> Integer.SIZE) +
			(x6 * y14 >>> Integer.SIZE) + (x7 * y13 >>> Integer.SIZE) + (x8 * y12 >>> Integer.SIZE) +
			(x9 * y11 >>> Integer.SIZE) + (x10 * y10 >>> Integer.SIZE) + (x11 * y9 >>> Integer.SIZE) +
			(x12 * y8 >>> Integer.SIZE) + (x13 * y7 >>> Integer.SIZE) + (x14 * y6 >>> Integer.SIZE) +
			(x15 * y5 >>> Integer.SIZE) + (x16 * y4 >>> Integer.SIZE) +
			(x5 * y16 & mask) + (x6 * y15 & mask) + (x7 * y14 & mask) + (x8 * y13 & mask) +
			(x9 * y12 & mask) + (x10 * y11 & mask) + (x11 * y10 & mask) + (x12 * y9 & mask) +
			(x13 * y8 & mask) + (x14 * y7 & mask) + (x15 * y6 & mask) + (x16 * y5 & mask);  // (z21)
		long z21 = z & mask;
		z = (z >>> Integer.SIZE) + (x5 * y16 >>> Integer.SIZE) + (x6 * y15 >>> Integer.SIZE) +
			(x7 * y14 >>> Integer.SIZE) + (x8 * y13 >>> Integer.SIZE) + (x9 * y12 >>> Integer.SIZE) +
			(x10 * y11 >>> Integer.SIZE) + (x11 * y10 >>> Integer.SIZE) + (x12 * y9 >>> Integer.SIZE) +
			(x13 * y8 >>> Integer.SIZE) + (x14 * y7 >>> Integer.SIZE) + (x15 * y6 >>> Integer.SIZE) +
			(x16 * y5 >>> Integer.SIZE) +
			(x6 * y16 & mask) + (x7 * y15 & mask) + (x8 * y14 & mask) + (x9 * y13 & mask) +
			(x10 * y12 & mask) + (x11 * y11 & mask) + (x12 * y10 & mask) + (x13 * y9 & mask) +
			(x14 * y8 & mask) + (x15 * y7 & mask) + (x16 * y6 & mask);  // (z22)
		long z22 = z & mask;
		z = (z >>> Integer.SIZE) + (x6 * y16 >>> Integer.SIZE) + (x7 * y15 >>> Integer.SIZE) +
			(x8 * y14 >>> Integer.SIZE) + (x9 * y13 >>> Integer.SIZE) + (x10 * y12 >>> Integer.SIZE) +
			(x11 * y11 >>> Integer.SIZE) + (x12 * y10 >>> Integer.SIZE) + (x13 * y9 >>> Integer.SIZE) +
			(x14 * y8 >>> Integer.SIZE) + (x15 * y7 >>> Integer.SIZE) + (x16 * y6 >>> Integer.SIZE) +
			(x7 * y16 & mask) + (x8 * y15 & mask) + (x9 * y14 & mask) + (x10 * y13 & mask) +
			(x11 * y12 & mask) + (x12 * y11 & mask) + (x13 * y10 & mask) + (x14 * y9 & mask) +
			(x15 * y8 & mask) + (x16 * y7 & mask);  // (z23)
		long z23 = z & mask;
		z = (z >>> Integer.SIZE) + (x7 * y16 >>> Integer.SIZE) + (x8 * y15 >>> Integer.SIZE) +
			(x9 * y14 >>> Integer.SIZE) + (x10 * y13 >>> Integer.SIZE) + (x11 * y12 >>> Integer.SIZE) +
			(x12 * y11 >>> Integer.SIZE) + (x13 * y10 >>> Integer.SIZE) + (x14 * y9 >>> Integer.SIZE) +
			(x15 * y8 >>> Integer.SIZE) + (x16 * y7 >>> Integer.SIZE) +
			(x8 * y16 & mask) + (x9 * y15 & mask) + (x10 * y14 & mask) + (x11 * y13 & mask) +
			(x12 * y12 & mask) + (x13 * y11 & mask) + (x14 * y10 & mask) + (x15 * y9 & mask) +
			(x16 * y8 & mask);  // (z24)
		long z24 = z & mask;
		z = (z >>> Integer.SIZE) + (x8 * y16 >>> Integer.SIZE) + (x9 * y15 >>> Integer.SIZE) +
			(x10 * y14 >>> Integer.SIZE) + (x11 * y13 >>> Integer.SIZE) + (x12 * y12 >>> Integer.SIZE) +
			(x13 * y11 >>> Integer.SIZE) + (x14 * y10 >>> Integer.SIZE) + (x15 * y9 >>> Integer.SIZE) +
			(x16 * y8 >>> Integer.SIZE) +
			(x9 * y16 & mask) + (x10 * y15 & mask) + (x11 * y14 & mask) + (x12 * y13 & mask) +
			(x13 * y12 & mask) + (x14 * y11 & mask) + (x15 * y10 & mask) + (x16 * y9 & mask);  // (z25)
		long z25 = z & mask;
		z = (z >>> Integer.SIZE) + (x9 * y16 >>> Integer.SIZE) + (x10 * y15 >>> Integer.SIZE) +
			(x11 * y14 >>> Integer.SIZE) + (x12 * y13 >>> Integer.SIZE) + (x13 * y12 >>> Integer.SIZE) +
			(x14 * y11 >>> Integer.SIZE) + (x15 * y10 >>> Integer.SIZE) + (x16 * y9 >>> Integer.SIZE) +
			(x10 * y16 & mask) + (x11 * y15 & mask) + (x12 * y14 & mask) + (x13 * y13 & mask) +
			(x14 * y12 & mask) + (x15 * y11 & mask) + (x16 * y10 & mask);  // (z26)
		long z26 = z & mask;
		z = (z >>> Integer.SIZE) + (x10 * y16 >>> Integer.SIZE) + (x11 * y15 >>> Integer.SIZE) +
			(x12 * y14 >>> Integer.SIZE) + (x13 * y13 >>> Integer.SIZE) + (x14 * y12 >>> Integer.SIZE) +
			(x15 * y11 >>> Integer.SIZE) + (x16 * y10 >>> Integer.SIZE) +
			(x11 * y16 & mask) + (x12 * y15 & mask) + (x13 * y14 & mask) + (x14 * y13 & mask) +
			(x15 * y12 & mask) + (x16 * y11 & mask);  // (z27)
		long z27 = z & mask;
		z = (z >>> Integer.SIZE) + (x11 * y16 >>> Integer.SIZE) + (x12 * y15 >>> Integer.SIZE) +
			(x13 * y14 >>> Integer.SIZE) + (x14 * y13 >>> Integer.SIZE) + (x15 * y12 >>> Integer.SIZE) +
			(x16 * y11 >>> Integer.SIZE) +
			(x12 * y16 & mask) + (x13 * y15 & mask) + (x14 * y14 & mask) + (x15 * y13 & mask) +
			(x16 * y12 & mask);  // (z28)
		long z28 = z & mask;
		z = (z >>> Integer.SIZE) + (x12 * y16 >>> Integer.SIZE) + (x13 * y15 >>> Integer.SIZE) +
			(x14 * y14 >>> Integer.SIZE) + (x15 * y13 >>> Integer.SIZE) + (x16 * y12 >>> Integer.SIZE) +
			(x13 * y16 & mask) + (x14 * y15 & mask) + (x15 * y14 & mask) + (x16 * y13 & mask);  // (z29)
		long z29 = z & mask;
		z = (z >>> Integer.SIZE) + (x13 * y16 >>> Integer.SIZE) + (x14 * y15 >>> Integer.SIZE) +
			(x15 * y14 >>> Integer.SIZE) + (x16 * y13 >>> Integer.SIZE) +
			(x14 * y16 & mask) + (x15 * y15 & mask) + (x16 * y14 & mask);  // (z30)
		long z30 = z & mask;
		z = (z >>> Integer.SIZE) + (x14 * y16 >>> Integer.SIZE) + (x15 * y15 >>> Integer.SIZE) +
			(x16 * y14 >>> Integer.SIZE) +
			(x15 * y16 & mask) + (x16 * y15 & mask);   // (z31)
		long z31 = z & mask;
		// The last column is left unmasked and passed whole: the carry, the high halves of x15 *
		// y16 and x16 * y15, and the low half of x16 * y16. That last product has no high half,
		// since both factors are below 512 and their product is under 2^18.
		long z32 = (z >>> Integer.SIZE) + (x15 * y16 >>> Integer.SIZE) + (x16 * y15 >>> Integer.SIZE) +
			(x16 * y16 & mask);

		// reduce receives all 33 columns as plain values, so it can write r even when r is this or
		// ft1.
		reduce(z0, z1, z2, z3, z4, z5, z6, z7, z8, z9, z10, z11, z12, z13, z14, z15, z16, z17,
		    z18, z19, z20, z21, z22, z23, z24, z25, z26, z27, z28, z29, z30, z31, z32, r);
	}

	// 17 limbs; cross products are counted twice by shifting them left once
	@Override
	void square(FieldElement ft) {
		final long mask = 0xFFFFFFFFL;
		// r is the destination; it is written only by reduce at the end.
		P521FieldElement r = (P521FieldElement) ft;

		// One operand, so the same locals serve both sides of every product. After this block this
		// is no longer read, so r may be this.
		long x0 = limb0;

		long x1 = limb1;

		long x2 = limb2;

		long x3 = limb3;

		long x4 = limb4;

		long x5 = limb5;

		long x6 = limb6;

		long x7 = limb7;

		long x8 = limb8;

		long x9 = limb9;

		long x10 = limb10;

		long x11 = limb11;

		long x12 = limb12;

		long x13 = limb13;

		long x14 = limb14;

		long x15 = limb15;

		long x16 = limb16;

		long w0 = x0 * x0;
		long z0 = w0 & mask;  // (z0)
		// Column 1 has the single cross product x0 * x1, doubled by the shift. A square x_i * x_i
		// appears once, unshifted, with its low half in column 2i and its high half in column 2i +
		// 1.
		long z = (w0 >>> Integer.SIZE) + ((x0 * x1 & mask) << 1);  // (z1)
		long z1 = z & mask;
		// Example of the split: the low half of x1 * x1 is added as it stands, while the high half
		// of x0 * x1 and the low half of x0 * x2 are summed first and then doubled together.
		z = (z >>> Integer.SIZE) + (x1 * x1 & mask) +
			(((x0 * x1 >>> Integer.SIZE) + (x0 * x2 & mask)) << 1);  // (z2)
		long z2 = z & mask;
		z = (z >>> Integer.SIZE) + (x1 * x1 >>> Integer.SIZE) +
			(((x0 * x2 >>> Integer.SIZE) +
			(x0 * x3 & mask) + (x1 * x2 & mask)) << 1);  // (z3)
		long z3 = z & mask;
		z = (z >>> Integer.SIZE) + (x2 * x2 & mask) +
			(((x0 * x3 >>> Integer.SIZE) + (x1 * x2 >>> Integer.SIZE) +
			(x0 * x4 & mask) + (x1 * x3 & mask)) << 1);  // (z4)
		long z4 = z & mask;
		z = (z >>> Integer.SIZE) + (x2 * x2 >>> Integer.SIZE) +
			(((x0 * x4 >>> Integer.SIZE) + (x1 * x3 >>> Integer.SIZE) +
			(x0 * x5 & mask) + (x1 * x4 & mask) + (x2 * x3 & mask)) << 1);  // (z5)
		long z5 = z & mask;
		z = (z >>> Integer.SIZE) + (x3 * x3 & mask) +
			(((x0 * x5 >>> Integer.SIZE) + (x1 * x4 >>> Integer.SIZE) + (x2 * x3 >>> Integer.SIZE) +
			(x0 * x6 & mask) + (x1 * x5 & mask) + (x2 * x4 & mask)) << 1);  // (z6)
		long z6 = z & mask;
		z = (z >>> Integer.SIZE) + (x3 * x3 >>> Integer.SIZE) +
			(((x0 * x6 >>> Integer.SIZE) + (x1 * x5 >>> Integer.SIZE) + (x2 * x4 >>> Integer.SIZE) +
			(x0 * x7 & mask) + (x1 * x6 & mask) + (x2 * x5 & mask) + (x3 * x4 & mask)) << 1);  // (z7)
		long z7 = z & mask;
		z = (z >>> Integer.SIZE) + (x4 * x4 & mask) +
			(((x0 * x7 >>> Integer.SIZE) + (x1 * x6 >>> Integer.SIZE) + (x2 * x5 >>> Integer.SIZE) +
			(x3 * x4 >>> Integer.SIZE) +
			(x0 * x8 & mask) + (x1 * x7 & mask) + (x2 * x6 & mask) + (x3 * x5 & mask)) << 1);  // (z8)
		long z8 = z & mask;
		z = (z >>> Integer.SIZE) + (x4 * x4 >>> Integer.SIZE) +
			(((x0 * x8 >>> Integer.SIZE) + (x1 * x7 >>> Integer.SIZE) + (x2 * x6 >>> Integer.SIZE) +
			(x3 * x5 >>> Integer.SIZE) +
			(x0 * x9 & mask) + (x1 * x8 & mask) + (x2 * x7 & mask) + (x3 * x6 & mask) +
			(x4 * x5 & mask)) << 1);  // (z9)
		long z9 = z & mask;
		z = (z >>> Integer.SIZE) + (x5 * x5 & mask) +
			(((x0 * x9 >>> Integer.SIZE) + (x1 * x8 >>> Integer.SIZE) + (x2 * x7 >>> Integer.SIZE) +
			(x3 * x6 >>> Integer.SIZE) + (x4 * x5 >>> Integer.SIZE) +
			(x0 * x10 & mask) + (x1 * x9 & mask) + (x2 * x8 & mask) + (x3 * x7 & mask) +
			(x4 * x6 & mask)) << 1);  // (z10)
		long z10 = z & mask;
		z = (z >>> Integer.SIZE) + (x5 * x5 >>> Integer.SIZE) +
			(((x0 * x10 >>> Integer.SIZE) + (x1 * x9 >>> Integer.SIZE) + (x2 * x8 >>> Integer.SIZE) +
			(x3 * x7 >>> Integer.SIZE) + (x4 * x6 >>> Integer.SIZE) +
			(x0 * x11 & mask) + (x1 * x10 & mask) + (x2 * x9 & mask) + (x3 * x8 & mask) +
			(x4 * x7 & mask) + (x5 * x6 & mask)) << 1);  // (z11)
		long z11 = z & mask;
		z = (z >>> Integer.SIZE) + (x6 * x6 & mask) +
			(((x0 * x11 >>> Integer.SIZE) + (x1 * x10 >>> Integer.SIZE) + (x2 * x9 >>> Integer.SIZE) +
			(x3 * x8 >>> Integer.SIZE) + (x4 * x7 >>> Integer.SIZE) + (x5 * x6 >>> Integer.SIZE) +
			(x0 * x12 & mask) + (x1 * x11 & mask) + (x2 * x10 & mask) + (x3 * x9 & mask) +
			(x4 * x8 & mask) + (x5 * x7 & mask)) << 1);  // (z12)
		long z12 = z & mask;
		z = (z >>> Integer.SIZE) + (x6 * x6 >>> Integer.SIZE) +
			(((x0 * x12 >>> Integer.SIZE) + (x1 * x11 >>> Integer.SIZE) + (x2 * x10 >>> Integer.SIZE) +
			(x3 * x9 >>> Integer.SIZE) + (x4 * x8 >>> Integer.SIZE) + (x5 * x7 >>> Integer.SIZE) +
			(x0 * x13 & mask) + (x1 * x12 & mask) + (x2 * x11 & mask) + (x3 * x10 & mask) +
			(x4 * x9 & mask) + (x5 * x8 & mask) + (x6 * x7 & mask)) << 1);  // (z13)
		long z13 = z & mask;
		z = (z >>> Integer.SIZE) + (x7 * x7 & mask) +
			(((x0 * x13 >>> Integer.SIZE) + (x1 * x12 >>> Integer.SIZE) + (x2 * x11 >>> Integer.SIZE) +
			(x3 * x10 >>> Integer.SIZE) + (x4 * x9 >>> Integer.SIZE) + (x5 * x8 >>> Integer.SIZE) +
			(x6 * x7 >>> Integer.SIZE) +
			(x0 * x14 & mask) + (x1 * x13 & mask) + (x2 * x12 & mask) + (x3 * x11 & mask) +
			(x4 * x10 & mask) + (x5 * x9 & mask) + (x6 * x8 & mask)) << 1);  // (z14)
		long z14 = z & mask;
		z = (z >>> Integer.SIZE) + (x7 * x7 >>> Integer.SIZE) +
			(((x0 * x14 >>> Integer.SIZE) + (x1 * x13 >>> Integer.SIZE) + (x2 * x12 >>> Integer.SIZE) +
			(x3 * x11 >>> Integer.SIZE) + (x4 * x10 >>> Integer.SIZE) + (x5 * x9 >>> Integer.SIZE) +
			(x6 * x8 >>> Integer.SIZE) +
			(x0 * x15 & mask) + (x1 * x14 & mask) + (x2 * x13 & mask) + (x3 * x12 & mask) +
			(x4 * x11 & mask) + (x5 * x10 & mask) + (x6 * x9 & mask) + (x7 * x8 & mask)) << 1);  // (z15)
		long z15 = z & mask;
		// Column 16 adds the low half of x8 * x8 once and doubles the cross terms x_i * x_(16-i)
		// for i from 0 to 7, which covers all sixteen ordered pairs off the diagonal. The doubled
		// group holds at most sixteen halves under 2^32, so it stays under 2^37.
		z = (z >>> Integer.SIZE) + (x8 * x8 & mask) +
			(((x0 * x15 >>> Integer.SIZE) + (x1 * x14 >>> Integer.SIZE) + (x2 * x13 >>> Integer.SIZE) +
			(x3 * x12 >>> Integer.SIZE) + (x4 * x11 >>> Integer.SIZE) + (x5 * x10 >>> Integer.SIZE) +
			(x6 * x9 >>> Integer.SIZE) + (x7 * x8 >>> Integer.SIZE) +
			(x0 * x16 & mask) + (x1 * x15 & mask) + (x2 * x14 & mask) + (x3 * x13 & mask) +
			(x4 * x12 & mask) + (x5 * x11 & mask) + (x6 * x10 & mask) + (x7 * x9 & mask)) << 1);  // (z16)
		long z16 = z & mask;
		z = (z >>> Integer.SIZE) + (x8 * x8 >>> Integer.SIZE) +
			(((x0 * x16 >>> Integer.SIZE) + (x1 * x15 >>> Integer.SIZE) + (x2 * x14 >>> Integer.SIZE) +
			(x3 * x13 >>> Integer.SIZE) + (x4 * x12 >>> Integer.SIZE) + (x5 * x11 >>> Integer.SIZE) +
			(x6 * x10 >>> Integer.SIZE) + (x7 * x9 >>> Integer.SIZE) +
			(x1 * x16 & mask) + (x2 * x15 & mask) + (x3 * x14 & mask) + (x4 * x13 & mask) +
			(x5 * x12 & mask) + (x6 * x11 & mask) + (x7 * x10 & mask) + (x8 * x9 & mask)) << 1);  // (z17)
		long z17 = z & mask;
		z = (z >>> Integer.SIZE) + (x9 * x9 & mask) +
			(((x1 * x16 >>> Integer.SIZE) + (x2 * x15 >>> Integer.SIZE) + (x3 * x14 >>> Integer.SIZE) +
			(x4 * x13 >>> Integer.SIZE) + (x5 * x12 >>> Integer.SIZE) + (x6 * x11 >>> Integer.SIZE) +
			(x7 * x10 >>> Integer.SIZE) + (x8 * x9 >>> Integer.SIZE) +
			(x2 * x16 & mask) + (x3 * x15 & mask) + (x4 * x14 & mask) + (x5 * x13 & mask) +
			(x6 * x12 & mask) + (x7 * x11 & mask) + (x8 * x10 & mask)) << 1);  // (z18)
		long z18 = z & mask;
		z = (z >>> Integer.SIZE) + (x9 * x9 >>> Integer.SIZE) +
			(((x2 * x16 >>> Integer.SIZE) + (x3 * x15 >>> Integer.SIZE) + (x4 * x14 >>> Integer.SIZE) +
			(x5 * x13 >>> Integer.SIZE) + (x6 * x12 >>> Integer.SIZE) + (x7 * x11 >>> Integer.SIZE) +
			(x8 * x10 >>> Integer.SIZE) +
			(x3 * x16 & mask) + (x4 * x15 & mask) + (x5 * x14 & mask) + (x6 * x13 & mask) +
			(x7 * x12 & mask) + (x8 * x11 & mask) + (x9 * x10 & mask)) << 1);  // (z19)
		long z19 = z & mask;
		z = (z >>> Integer.SIZE) + (x10 * x10 & mask) +
			(((x3 * x16 >>> Integer.SIZE) + (x4 * x15 >>> Integer.SIZE) + (x5 * x14 >>> Integer.SIZE) +
			(x6 * x13 >>> Integer.SIZE) + (x7 * x12 >>> Integer.SIZE) + (x8 * x11 >>> Integer.SIZE) +
			(x9 * x10 >>> Integer.SIZE) +
			(x4 * x16 & mask) + (x5 * x15 & mask) + (x6 * x14 & mask) + (x7 * x13 & mask) +
			(x8 * x12 & mask) + (x9 * x11 & mask)) << 1);  // (z20)
		long z20 = z & mask;
		z = (z >>> Integer.SIZE) + (x10 * x10 >>> Integer.SIZE) +
			(((x4 * x16 >>> Integer.SIZE) + (x5 * x15 >>> Integer.SIZE) + (x6 * x14 >>> Integer.SIZE) +
			(x7 * x13 >>> Integer.SIZE) + (x8 * x12 >>> Integer.SIZE) + (x9 * x11 >>> Integer.SIZE) +
			(x5 * x16 & mask) + (x6 * x15 & mask) + (x7 * x14 & mask) + (x8 * x13 & mask) +
			(x9 * x12 & mask) + (x10 * x11 & mask)) << 1);  // (z21)
		long z21 = z & mask;
		z = (z >>> Integer.SIZE) + (x11 * x11 & mask) +
			(((x5 * x16 >>> Integer.SIZE) + (x6 * x15 >>> Integer.SIZE) + (x7 * x14 >>> Integer.SIZE) +
			(x8 * x13 >>> Integer.SIZE) + (x9 * x12 >>> Integer.SIZE) + (x10 * x11 >>> Integer.SIZE) +
			(x6 * x16 & mask) + (x7 * x15 & mask) + (x8 * x14 & mask) + (x9 * x13 & mask) +
			(x10 * x12 & mask)) << 1);  // (z22)
		long z22 = z & mask;
		z = (z >>> Integer.SIZE) + (x11 * x11 >>> Integer.SIZE) +
			(((x6 * x16 >>> Integer.SIZE) + (x7 * x15 >>> Integer.SIZE) + (x8 * x14 >>> Integer.SIZE) +
			(x9 * x13 >>> Integer.SIZE) + (x10 * x12 >>> Integer.SIZE) +
			(x7 * x16 & mask) + (x8 * x15 & mask) + (x9 * x14 & mask) + (x10 * x13 & mask) +
			(x11 * x12 & mask)) << 1);  // (z23)
		long z23 = z & mask;
		z = (z >>> Integer.SIZE) + (x12 * x12 & mask) +
			(((x7 * x16 >>> Integer.SIZE) + (x8 * x15 >>> Integer.SIZE) + (x9 * x14 >>> Integer.SIZE) +
			(x10 * x13 >>> Integer.SIZE) + (x11 * x12 >>> Integer.SIZE) +
			(x8 * x16 & mask) + (x9 * x15 & mask) + (x10 * x14 & mask) + (x11 * x13 & mask)) << 1);  // (z24)
		long z24 = z & mask;
		z = (z >>> Integer.SIZE) + (x12 * x12 >>> Integer.SIZE) +
			(((x8 * x16 >>> Integer.SIZE) + (x9 * x15 >>> Integer.SIZE) + (x10 * x14 >>> Integer.SIZE) +
			(x11 * x13 >>> Integer.SIZE) +
			(x9 * x16 & mask) + (x10 * x15 & mask) + (x11 * x14 & mask) + (x12 * x13 & mask)) << 1);  // (z25)
		long z25 = z & mask;
		z = (z >>> Integer.SIZE) + (x13 * x13 & mask) +
			(((x9 * x16 >>> Integer.SIZE) + (x10 * x15 >>> Integer.SIZE) + (x11 * x14 >>> Integer.SIZE) +
			(x12 * x13 >>> Integer.SIZE) +
			(x10 * x16 & mask) + (x11 * x15 & mask) + (x12 * x14 & mask)) << 1);  // (z26)
		long z26 = z & mask;
		z = (z >>> Integer.SIZE) + (x13 * x13 >>> Integer.SIZE) +
			(((x10 * x16 >>> Integer.SIZE) + (x11 * x15 >>> Integer.SIZE) + (x12 * x14 >>> Integer.SIZE) +
			(x11 * x16 & mask) + (x12 * x15 & mask) + (x13 * x14 & mask)) << 1);  // (z27)
		long z27 = z & mask;
		z = (z >>> Integer.SIZE) + (x14 * x14 & mask) +
			(((x11 * x16 >>> Integer.SIZE) + (x12 * x15 >>> Integer.SIZE) + (x13 * x14 >>> Integer.SIZE) +
			(x12 * x16 & mask) + (x13 * x15 & mask)) << 1);  // (z28)
		long z28 = z & mask;
		z = (z >>> Integer.SIZE) + (x14 * x14 >>> Integer.SIZE) +
			(((x12 * x16 >>> Integer.SIZE) + (x13 * x15 >>> Integer.SIZE) +
			(x13 * x16 & mask) + (x14 * x15 & mask)) << 1);  // (z29)
		long z29 = z & mask;
		z = (z >>> Integer.SIZE) + (x15 * x15 & mask) +
			(((x13 * x16 >>> Integer.SIZE) + (x14 * x15 >>> Integer.SIZE) +
			(x14 * x16 & mask)) << 1);  // (z30)
		long z30 = z & mask;
		z = (z >>> Integer.SIZE) + (x15 * x15 >>> Integer.SIZE) +
			(((x14 * x16 >>> Integer.SIZE) + (x15 * x16 & mask)) << 1);  // (z31)
		long z31 = z & mask;
		// As in multiply, the top column is passed unmasked; the high half of x15 * x16 is
		// doubled, and x16 * x16 is under 2^18, so only its low half exists.
		long z32 = (z >>> Integer.SIZE) + ((x15 * x16 >>> Integer.SIZE) << 1) + (x16 * x16 & mask);

		// The square is written to r only here, after every column has been read from the locals.
		reduce(z0, z1, z2, z3, z4, z5, z6, z7, z8, z9, z10, z11, z12, z13, z14, z15, z16, z17,
		    z18, z19, z20, z21, z22, z23, z24, z25, z26, z27, z28, z29, z30, z31, z32, r);
	}

	// reduce input limbs to 17-limb result by folding the bits above bit 520
	// back onto the low limbs
	private void reduce(long z0, long z1, long z2, long z3, long z4, long z5, long z6, long z7, 
	    long z8, long z9, long z10, long z11, long z12, long z13, long z14, long z15, long z16,
	    long z17, long z18, long z19, long z20, long z21, long z22, long z23, long z24, long z25,
	    long z26, long z27, long z28, long z29, long z30, long z31, long z32, P521FieldElement dst) {
		// Folds a 33-limb product into dst modulo context.workElement. Write the product as H * 2^521 +
		// L, with L the low 521 bits. It is then congruent to H + L, because 2^521 is 1 modulo
		// 2^521 - 1, so this is only valid when context.workElement is 2^521 - 1. Bit 521 sits at bit 9
		// of z16. Limb i of H is therefore z(16+i) >>> 9, joined with the low 9 bits of z(17+i)
		// shifted up by 23. Example: a product of 2^521 + 5 has z16 = 512 and z0 = 5, and limb0
		// becomes 5 + 1 = 6.
		long mask = 0xFFFFFFFFL;

		// c is the running column total for the folded sum H + L.
		long c = 0L;

		// Each column adds the carry, z_i from L, and limb i of H. Every part is below 2^32, and
		// z16 >>> 9 is below 2^23, so c stays far from overflow.
		dst.limb0 = (c += (z0 + (z16 >>> 9) + ((z17 << 23) & mask))) & mask;  
		dst.limb1 = (c = (c >>> Integer.SIZE) + z1 + (z17 >>> 9) + ((z18 << 23) & mask)) & mask;
		dst.limb2 = (c = (c >>> Integer.SIZE) + z2 + (z18 >>> 9) + ((z19 << 23) & mask)) & mask;
		dst.limb3 = (c = (c >>> Integer.SIZE) + z3 + (z19 >>> 9) + ((z20 << 23) & mask)) & mask;
		dst.limb4 = (c = (c >>> Integer.SIZE) + z4 + (z20 >>> 9) + ((z21 << 23) & mask)) & mask;
		dst.limb5 = (c = (c >>> Integer.SIZE) + z5 + (z21 >>> 9) + ((z22 << 23) & mask)) & mask;
		dst.limb6 = (c = (c >>> Integer.SIZE) + z6 + (z22 >>> 9) + ((z23 << 23) & mask)) & mask;
		dst.limb7 = (c = (c >>> Integer.SIZE) + z7 + (z23 >>> 9) + ((z24 << 23) & mask)) & mask;
		dst.limb8 = (c = (c >>> Integer.SIZE) + z8 + (z24 >>> 9) + ((z25 << 23) & mask)) & mask;
		dst.limb9 = (c = (c >>> Integer.SIZE) + z9 + (z25 >>> 9) + ((z26 << 23) & mask)) & mask;
		dst.limb10 = (c = (c >>> Integer.SIZE) + z10 + (z26 >>> 9) + ((z27 << 23) & mask)) & mask;
		dst.limb11 = (c = (c >>> Integer.SIZE) + z11 + (z27 >>> 9) + ((z28 << 23) & mask)) & mask;
		dst.limb12 = (c = (c >>> Integer.SIZE) + z12 + (z28 >>> 9) + ((z29 << 23) & mask)) & mask;
		dst.limb13 = (c = (c >>> Integer.SIZE) + z13 + (z29 >>> 9) + ((z30 << 23) & mask)) & mask;
		dst.limb14 = (c = (c >>> Integer.SIZE) + z14 + (z30 >>> 9) + ((z31 << 23) & mask)) & mask;
		dst.limb15 = (c = (c >>> Integer.SIZE) + z15 + (z31 >>> 9) + ((z32 << 23) & mask)) & mask;
		// The top limb joins the low 9 bits of z16, which are bits 512 to 520 of L, with z32 >>>
		// 9, the top of H; z32 is small, so this is a short value.
		dst.limb16 = (c = (c >>> Integer.SIZE) + (z16 & 0x1FFL) + (z32 >>> 9)) & 0x1FFL;

		// H is the product shifted down 521 bits, and both factors are below 2^521, so H < 2^521
		// and L < 2^521. Their sum is then below 2^522, so c is 0 or 1 here.
		c >>>= 9;

		// The value is c * 2^521 + dst. Each pass subtracts the modulus from dst. A pass that
		// borrows has wrapped by 2^521 and uses up one unit of c, so every pass lowers the value
		// by exactly the modulus. Example: c = 1 and dst = 3; 3 - (2^521 - 1) borrows and leaves
		// 4, and c becomes 0. Indeed 2^521 + 3 is 4 modulo 2^521 - 1.
		while (c > 0L) {
			if (dst.subtractLimbs(context.workElement)) {
				c--;
			}
		}

		// Once c is 0 the value is dst itself, below 2^521 but possibly equal to the modulus; one
		// conditional subtraction makes it canonical. Example: dst = 2^521 - 1 becomes 0.
		if (dst.isGreaterOrEqual(context.workElement)) {
			dst.subtractLimbs(context.workElement);
		}
	}

	/**
	 * Doubles this modulo context.workElement in place. y0 holds the previous limb, whose top bit (>>>
	 * 31) becomes the low bit of the next limb. Bit 8 of the old limb16 is bit 520 of the value.
	 * After the shift it would be 2^521, which the 0x1FF mask drops. The modulus is then
	 * subtracted, and its ignored borrow cancels the dropped bit, as in add.
	 */
	@Override
	void doubleValue() {
		// maskmsb keeps the 9 bits a top limb may hold.
		final long maskmsb = 0x1FFL;
		final long mask = 0xFFFFFFFFL;
		// maskmsbb is bit 8 of limb16, bit 520 of the whole value; doubling moves it to 2^521.
		final long maskmsbb = 0x100L;
		// 31 moves a limb's top bit down to bit 0, where it becomes the low bit of the next limb
		// up.
		final int shift = Integer.SIZE - 1;
		// y0 holds the previous (lower) limb, y the current one
		long y0 = limb0 & mask;
		long y;

		// limb0 gains a zero low bit; y0 still holds its old value, so its bit 31 can feed limb1.
		limb0 = (y0 << 1) & mask;
		y = limb1 & mask;
		// Example: limb0 = 0x80000000 and limb1 = 1 become limb0 = 0 and limb1 = (1 << 1) | 1 = 3.
		limb1 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb2 & mask;
		limb2 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb3 & mask;
		limb3 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb4 & mask;
		limb4 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb5 & mask;
		limb5 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb6 & mask;
		limb6 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb7 & mask;
		limb7 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb8 & mask;
		limb8 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb9 & mask;
		limb9 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb10 & mask;
		limb10 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb11 & mask;
		limb11 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb12 & mask;
		limb12 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb13 & mask;
		limb13 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb14 & mask;
		limb14 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		y = limb15 & mask;
		limb15 = (y << 1 | y0 >>> shift) & mask;
		y0 = y;
		// y keeps the old top limb, because the next line's 0x1FF mask drops its bit 8 from
		// limb16, and that bit is tested after the shift.
		y = limb16 & maskmsb;
		limb16 = (y << 1 | y0 >>> shift) & maskmsb;

		// Bit 8 set means 2v reached 2^521, and v is below the modulus, so 2v - 2^521 is below it
		// too. The subtraction then always borrows, and the stored result becomes 2v minus the
		// modulus.
		if ((y & maskmsbb) != 0L) {
			subtractLimbs(context.workElement);
		}
		else if (isGreaterOrEqual(context.workElement)) {
			subtractLimbs(context.workElement);
		}
	}

	@Override
	public boolean equals(Object that) {
		if (this == that) {
			return true;
		}
		// instanceof is already false for null. Any object that is not a P521FieldElement is
		// unequal, including other FieldElement types.
		if (that == null || !(that instanceof P521FieldElement)) {
			return false;
		}
		P521FieldElement other = (P521FieldElement) that;
		// Compares stored limbs, not values modulo the field, and ignores context. Elements kept
		// below the modulus by the arithmetic are therefore equal exactly when their field values
		// match.
		return this.limb0 == other.limb0 && this.limb1 == other.limb1 &&
			this.limb2 == other.limb2 && this.limb3 == other.limb3 &&
			this.limb4 == other.limb4 && this.limb5 == other.limb5 &&
			this.limb6 == other.limb6 && this.limb7 == other.limb7 &&
			this.limb8 == other.limb8 && this.limb9 == other.limb9 &&
			this.limb10 == other.limb10 && this.limb11 == other.limb11 &&
			this.limb12 == other.limb12 && this.limb13 == other.limb13 &&
			this.limb14 == other.limb14 && this.limb15 == other.limb15 &&
			this.limb16 == other.limb16;
	}

	@Override
	public int hashCode() {
		// Folds the limbs from limb0 to limb16 with the multiplier 31, starting from 7, and int
		// arithmetic wraps without error. It reads only the limbs, as equals does, so equal
		// elements get equal hash codes.
		return ((((((((((((((((7 * 31 +
			(int) limb0) * 31 + (int) limb1) * 31 +
			(int) limb2) * 31 + (int) limb3) * 31 +
			(int) limb4) * 31 + (int) limb5) * 31 +
			(int) limb6) * 31 + (int) limb7) * 31 +
			(int) limb8) * 31 + (int) limb9) * 31 +
			(int) limb10) * 31 + (int) limb11) * 31 +
			(int) limb12) * 31 + (int) limb13) * 31 +
			(int) limb14) * 31 + (int) limb15) * 31 + (int) limb16;
	}

	@Override
	boolean isZero() {
		// True only for the all-zero limb pattern, so it depends on results being kept below the
		// modulus, where zero has a single representation.
		return (limb0 == 0L && limb1 == 0L && limb2 == 0L && limb3 == 0L &&
			limb4 == 0L && limb5 == 0L && limb6 == 0L && limb7 == 0L &&
			limb8 == 0L && limb9 == 0L && limb10 == 0L && limb11 == 0L &&
			limb12 == 0L && limb13 == 0L && limb14 == 0L && limb15 == 0L &&
			limb16 == 0L) ? true : false;
	}

	@Override
	boolean isGreaterOrEqual(FieldElement ft) {
		// Every call in this class passes context.workElement as ft.
		P521FieldElement other = (P521FieldElement) ft;
		// Scans from the most significant limb down, and the first limb that differs decides.
		// Limbs are non-negative and below 2^32, so signed long comparison gives the unsigned
		// order.
		if (limb16 != other.limb16) {
			return (limb16 > other.limb16) ? true : false;
		}

		if (limb15 != other.limb15) {
			return (limb15 > other.limb15) ? true : false;
		}

		if (limb14 != other.limb14) {
			return (limb14 > other.limb14) ? true : false;
		}

		if (limb13 != other.limb13) {
			return (limb13 > other.limb13) ? true : false;
		}

		if (limb12 != other.limb12) {
			return (limb12 > other.limb12) ? true : false;
		}

		if (limb11 != other.limb11) {
			return (limb11 > other.limb11) ? true : false;
		}

		if (limb10 != other.limb10) {
			return (limb10 > other.limb10) ? true : false;
		}

		if (limb9 != other.limb9) {
			return (limb9 > other.limb9) ? true : false;
		}

		if (limb8 != other.limb8) {
			return (limb8 > other.limb8) ? true : false;
		}

		if (limb7 != other.limb7) {
			return (limb7 > other.limb7) ? true : false;
		}

		if (limb6 != other.limb6) {
			return (limb6 > other.limb6) ? true : false;
		}

		if (limb5 != other.limb5) {
			return (limb5 > other.limb5) ? true : false;
		}

		if (limb4 != other.limb4) {
			return (limb4 > other.limb4) ? true : false;
		}

		if (limb3 != other.limb3) {
			return (limb3 > other.limb3) ? true : false;
		}

		if (limb2 != other.limb2) {
			return (limb2 > other.limb2) ? true : false;
		}

		if (limb1 != other.limb1) {
			return (limb1 > other.limb1) ? true : false;
		}

		// All higher limbs are equal, so limb0 decides, and equality returns true; that is what
		// lets add, reduce and doubleValue turn a value equal to the modulus into 0.
		return limb0 < other.limb0 ? false : true;
	}

	@Override
	void copyFrom(FieldElement ft) {
		// Only the limbs are copied, so this keeps its own context; copying from itself leaves the
		// value unchanged.
		P521FieldElement other = (P521FieldElement) ft;
		limb0 = other.limb0;
		limb1 = other.limb1;
		limb2 = other.limb2;
		limb3 = other.limb3;
		limb4 = other.limb4;
		limb5 = other.limb5;
		limb6 = other.limb6;
		limb7 = other.limb7;
		limb8 = other.limb8;
		limb9 = other.limb9;
		limb10 = other.limb10;
		limb11 = other.limb11;
		limb12 = other.limb12;
		limb13 = other.limb13;
		limb14 = other.limb14;
		limb15 = other.limb15;
		limb16 = other.limb16;
	}

	@Override
	void fromBigInteger(BigInteger value) {
		final long mask = 0xFFFFFFFFL;
		// toByteArray is big-endian two's complement with minimal length, so its size varies with
		// the value, and it may begin with a zero sign byte.
		byte[] source = value.toByteArray();

		// A longer array keeps only its last 66 bytes, the low-order 528 bits. Example: 2^527
		// gives 67 bytes, a zero sign byte, then 0x80 and 65 zeros, and the copy drops just that
		// sign byte.
		if (source.length > 66) {
			byte[] b66 = new byte[66];
			System.arraycopy(source, source.length - 66, b66, 0, 66);
			source = b66;
		}
		else if (source.length < 66) {
			// A shorter array is right-aligned in a zero-filled 66-byte buffer. Example: the value
			// 1 gives the one-byte array [1], which lands in source[65], so limb0 becomes 1 and
			// every other limb 0.
			byte[] b66 = new byte[66];
			System.arraycopy(source, 0, b66, 66 - source.length, source.length);
			source = b66;
		}

		// Bytes 0 and 1, the top 16 of the 528 bits, go into limb16; & 0xFF reads each byte as
		// unsigned before the shift.
		limb16 = (((long) ((source[0] & 0xFF) << Byte.SIZE |
			(source[1] & 0xFF))) & mask);
		// source[2] has no & 0xFF because << 24 pushes its sign-extended bits off the int. The
		// cast then sign-extends to long, and & mask clears the upper half. Example: byte 0x80
		// gives int 0x80000000, long -2^31, and after the mask 0x80000000.
		limb15 = (((long) ((source[2] << (Integer.SIZE - Byte.SIZE)) |
			((source[3] & 0xFF) << 2 * Byte.SIZE) |
			((source[4] & 0xFF) << Byte.SIZE) | (source[5] & 0xFF))) &
			mask);
		limb14 = (((long) ((source[6] << (Integer.SIZE - Byte.SIZE)) |
			((source[7] & 0xFF) << 2 * Byte.SIZE) |
			((source[8] & 0xFF) << Byte.SIZE) | (source[9] & 0xFF))) &
			mask);
		limb13 = (((long) ((source[10] << (Integer.SIZE - Byte.SIZE)) |
			((source[11] & 0xFF) << 2 * Byte.SIZE) |
			((source[12] & 0xFF) << Byte.SIZE) | (source[13] & 0xFF))) &
			mask);
		limb12 = (((long) ((source[14] << (Integer.SIZE - Byte.SIZE)) |
			((source[15] & 0xFF) << 2 * Byte.SIZE) |
			((source[16] & 0xFF) << Byte.SIZE) | (source[17] & 0xFF))) &
			mask);
		limb11 = (((long) ((source[18] << (Integer.SIZE - Byte.SIZE)) |
			((source[19] & 0xFF) << 2 * Byte.SIZE) |
			((source[20] & 0xFF) << Byte.SIZE) | (source[21] & 0xFF))) &
			mask);
		limb10 = (((long) ((source[22] << (Integer.SIZE - Byte.SIZE)) |
			((source[23] & 0xFF) << 2 * Byte.SIZE) |
			((source[24] & 0xFF) << Byte.SIZE) | (source[25] & 0xFF))) &
			mask);
		limb9 = (((long) ((source[26] << (Integer.SIZE - Byte.SIZE)) |
			((source[27] & 0xFF) << 2 * Byte.SIZE) |
			((source[28] & 0xFF) << Byte.SIZE) | (source[29] & 0xFF))) &
			mask);
		limb8 = (((long) ((source[30] << (Integer.SIZE - Byte.SIZE)) |
			((source[31] & 0xFF) << 2 * Byte.SIZE) |
			((source[32] & 0xFF) << Byte.SIZE) | (source[33] & 0xFF))) &
			mask);
		limb7 = (((long) ((source[34] << (Integer.SIZE - Byte.SIZE)) |
			((source[35] & 0xFF) << 2 * Byte.SIZE) |
			((source[36] & 0xFF) << Byte.SIZE) | (source[37] & 0xFF))) &
			mask);
		limb6 = (((long) ((source[38] << (Integer.SIZE - Byte.SIZE)) |
			((source[39] & 0xFF) << 2 * Byte.SIZE) |
			((source[40] & 0xFF) << Byte.SIZE) | (source[41] & 0xFF))) &
			mask);
		limb5 = (((long) ((source[42] << (Integer.SIZE - Byte.SIZE)) |
			((source[43] & 0xFF) << 2 * Byte.SIZE) |
			((source[44] & 0xFF) << Byte.SIZE) | (source[45] & 0xFF))) &
			mask);
		limb4 = (((long) ((source[46] << (Integer.SIZE - Byte.SIZE)) |
			((source[47] & 0xFF) << 2 * Byte.SIZE) |
			((source[48] & 0xFF) << Byte.SIZE) | (source[49] & 0xFF))) &
			mask);
		limb3 = (((long) ((source[50] << (Integer.SIZE - Byte.SIZE)) |
			((source[51] & 0xFF) << 2 * Byte.SIZE) |
			((source[52] & 0xFF) << Byte.SIZE) | (source[53] & 0xFF))) &
			mask);
		limb2 = (((long) ((source[54] << (Integer.SIZE - Byte.SIZE)) |
			((source[55] & 0xFF) << 2 * Byte.SIZE) |
			((source[56] & 0xFF) << Byte.SIZE) | (source[57] & 0xFF))) &
			mask);
		limb1 = (((long) ((source[58] << (Integer.SIZE - Byte.SIZE)) |
			((source[59] & 0xFF) << 2 * Byte.SIZE) |
			((source[60] & 0xFF) << Byte.SIZE) | (source[61] & 0xFF))) &
			mask);
		// Bytes 62 to 65, the least significant, form limb0; two bytes for limb16 and four for
		// each of the sixteen others use all 66.
		limb0 = (((long) ((source[62] << (Integer.SIZE - Byte.SIZE)) |
			((source[63] & 0xFF) << 2 * Byte.SIZE) |
			((source[64] & 0xFF) << Byte.SIZE) | (source[65] & 0xFF))) &
			mask);
	}

	@Override
	void setOne() {
		// 1 is below the modulus, so no reduction follows.
		limb0 = 1L;
		limb1 = limb2 = limb3 = limb4 = limb5 = limb6 = 0L;
		limb7 = limb8 = limb9 = limb10 = limb11 = limb12 = limb13 = limb14 = limb15 = limb16 = 0L;
	}

	@Override
	BigInteger toBigInteger() {
		// The array mirrors fromBigInteger's layout: two bytes for limb16, then four bytes for
		// each limb from limb15 down to limb0.
		byte[] b66 = new byte[66];

		// The (byte) cast keeps the low 8 bits of each shift, so only bits 8 to 15 and 0 to 7 of
		// limb16 are written.
		b66[0] = (byte) (limb16 >>> Byte.SIZE);
		b66[1] = (byte) limb16;
		// Shifts of 24, 16, 8 and 0 write each 32-bit limb most significant byte first.
		b66[2] = (byte) (limb15 >>> (Integer.SIZE - Byte.SIZE));
		b66[3] = (byte) (limb15 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[4] = (byte) (limb15 >>> Byte.SIZE);
		b66[5] = (byte) limb15;
		b66[6] = (byte) (limb14 >>> (Integer.SIZE - Byte.SIZE));
		b66[7] = (byte) (limb14 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[8] = (byte) (limb14 >>> Byte.SIZE);
		b66[9] = (byte) limb14;
		b66[10] = (byte) (limb13 >>> (Integer.SIZE - Byte.SIZE));
		b66[11] = (byte) (limb13 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[12] = (byte) (limb13 >>> Byte.SIZE);
		b66[13] = (byte) limb13;
		b66[14] = (byte) (limb12 >>> (Integer.SIZE - Byte.SIZE));
		b66[15] = (byte) (limb12 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[16] = (byte) (limb12 >>> Byte.SIZE);
		b66[17] = (byte) limb12;
		b66[18] = (byte) (limb11 >>> (Integer.SIZE - Byte.SIZE));
		b66[19] = (byte) (limb11 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[20] = (byte) (limb11 >>> Byte.SIZE);
		b66[21] = (byte) limb11;
		b66[22] = (byte) (limb10 >>> (Integer.SIZE - Byte.SIZE));
		b66[23] = (byte) (limb10 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[24] = (byte) (limb10 >>> Byte.SIZE);
		b66[25] = (byte) limb10;
		b66[26] = (byte) (limb9 >>> (Integer.SIZE - Byte.SIZE));
		b66[27] = (byte) (limb9 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[28] = (byte) (limb9 >>> Byte.SIZE);
		b66[29] = (byte) limb9;
		b66[30] = (byte) (limb8 >>> (Integer.SIZE - Byte.SIZE));
		b66[31] = (byte) (limb8 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[32] = (byte) (limb8 >>> Byte.SIZE);
		b66[33] = (byte) limb8;
		b66[34] = (byte) (limb7 >>> (Integer.SIZE - Byte.SIZE));
		b66[35] = (byte) (limb7 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[36] = (byte) (limb7 >>> Byte.SIZE);
		b66[37] = (byte) limb7;
		b66[38] = (byte) (limb6 >>> (Integer.SIZE - Byte.SIZE));
		b66[39] = (byte) (limb6 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[40] = (byte) (limb6 >>> Byte.SIZE);
		b66[41] = (byte) limb6;
		b66[42] = (byte) (limb5 >>> (Integer.SIZE - Byte.SIZE));
		b66[43] = (byte) (limb5 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[44] = (byte) (limb5 >>> Byte.SIZE);
		b66[45] = (byte) limb5;
		b66[46] = (byte) (limb4 >>> (Integer.SIZE - Byte.SIZE));
		b66[47] = (byte) (limb4 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[48] = (byte) (limb4 >>> Byte.SIZE);
		b66[49] = (byte) limb4;
		b66[50] = (byte) (limb3 >>> (Integer.SIZE - Byte.SIZE));
		b66[51] = (byte) (limb3 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[52] = (byte) (limb3 >>> Byte.SIZE);
		b66[53] = (byte) limb3;
		b66[54] = (byte) (limb2 >>> (Integer.SIZE - Byte.SIZE));
		b66[55] = (byte) (limb2 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[56] = (byte) (limb2 >>> Byte.SIZE);
		b66[57] = (byte) limb2;
		b66[58] = (byte) (limb1 >>> (Integer.SIZE - Byte.SIZE));
		b66[59] = (byte) (limb1 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[60] = (byte) (limb1 >>> Byte.SIZE);
		b66[61] = (byte) limb1;
		b66[62] = (byte) (limb0 >>> (Integer.SIZE - Byte.SIZE));
		b66[63] = (byte) (limb0 >>> (Integer.SIZE - 2 * Byte.SIZE));
		b66[64] = (byte) (limb0 >>> Byte.SIZE);
		b66[65] = (byte) limb0;

		// Signum 1 reads the array as an unsigned magnitude, so a leading byte with its top bit
		// set does not make the result negative.
		return new BigInteger(1, b66);
	}
}
