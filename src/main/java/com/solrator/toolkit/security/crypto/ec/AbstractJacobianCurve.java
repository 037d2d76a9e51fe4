/*
 * Implements elliptic-curve point addition, scalar multiplication and the double-scalar sum u*P +
 * v*Q over a prime field, keeping intermediate points in Jacobian form (X, Y, Z) so no field
 * inversion is needed until the result is turned back into an ECPoint. Subclasses supply the
 * concrete field-element type through the abstract factory methods, and every formula works in
 * place on those mutable elements. The operations convert inputs with toJacobian, drive addMixed,
 * addJacobian and doubleDispatch, and return through toECPoint. The three scratch elements are
 * shared by all these helpers, so one instance must not be used by two threads at once.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.util.CryptoUtils;

import java.math.BigInteger;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Base class for Jacobian coordinate based curve implementations.
 */
abstract class AbstractJacobianCurve extends EcArithmetic {

	int fieldSize;
	BigInteger prime;
	AbstractFieldElement primeElement;
	private AbstractFieldElement curveA;
	/**
	 * True when the curve coefficient a equals p - 3, that is -3 mod p; doubling then uses the
	 * cheaper 3(X - Z^2)(X + Z^2) form instead of multiplying by a.
	 */
	private boolean aIsMinusThree;

	/**
	 * Temporaries reused by every helper; any helper may overwrite all three, so no caller keeps a
	 * value in them across a call to another helper.
	 */
	AbstractFieldElement scratch1;
	AbstractFieldElement scratch2;
	private AbstractFieldElement scratch3;

	AbstractJacobianCurve(ECParameterSpec parameterSpec) {
		super(parameterSpec);
		EllipticCurve curve = parameterSpec.getCurve();
		fieldSize = curve.getField().getFieldSize();
		prime = ((ECFieldFp) curve.getField()).getP();
		primeElement = elementFromValue(prime);
		// This runs inside the superclass constructor, before subclass field initialisers run, so
		// a subclass field set here keeps its value only if it has no initialiser of its own.
		setWorkElement(primeElement);
		curveA = elementFromValue(curve.getA());
		scratch1 = newElement();
		scratch2 = newElement();
		scratch3 = newElement();
		// Computes p - 3 in the field and compares it with a to choose the doubling formula for
		// the life of this instance.
		scratch1.set(primeElement);
		scratch2.set(BigInteger.valueOf(3L));
		scratch1.subtract(scratch2);
		aIsMinusThree = scratch1.equals(curveA);
	}

	@Override
	final ECPoint multiply(BigInteger scalar, ECPoint point) {
		if (scalar.compareTo(BigInteger.ZERO) < 0)
			throw new IllegalArgumentException("Given integer must not be negative.");
		if (point == ECPoint.POINT_INFINITY)
			return ECPoint.POINT_INFINITY;
		// The negation (x, p - y) serves the -1 digits through a mixed addition with the affine
		// point.
		ECPoint negAffine = mapAffine(point);
		// input becomes 2P; each odd multiple k is then formed as 2P + (k - 2)P, so pointTable[3]
		// = 3P, [5] = 5P and so on up to [15] = 15P.
		ProjectiveNormalizer input = toJacobian(point);
		doubleDispatch(input);
		ProjectiveNormalizer[] pointTable = new ProjectiveNormalizer[16];
		ProjectiveNormalizer point3 = copyPoint(input);
		addMixed(point3, point);
		pointTable[3] = point3;
		// Each even slot holds the negation of the odd multiple just above it: [2] = -3P, [4] =
		// -5P, up to [14] = -15P; slots 0 and 1 stay null because digits of ±1 use the affine
		// point.
		ProjectiveNormalizer point2 = copyPoint(point3);
		doubleYCoord(point2);
		pointTable[2] = point2;
		ProjectiveNormalizer point5 = copyPoint(input);
		addJacobian(point5, pointTable[3]);
		pointTable[5] = point5;
		ProjectiveNormalizer point4 = copyPoint(point5);
		doubleYCoord(point4);
		pointTable[4] = point4;
		ProjectiveNormalizer point7 = copyPoint(input);
		addJacobian(point7, pointTable[5]);
		pointTable[7] = point7;
		ProjectiveNormalizer point6 = copyPoint(point7);
		doubleYCoord(point6);
		pointTable[6] = point6;
		ProjectiveNormalizer point9 = copyPoint(input);
		addJacobian(point9, pointTable[7]);
		pointTable[9] = point9;
		ProjectiveNormalizer point8 = copyPoint(point9);
		doubleYCoord(point8);
		pointTable[8] = point8;
		ProjectiveNormalizer point11 = copyPoint(input);
		addJacobian(point11, pointTable[9]);
		pointTable[11] = point11;
		ProjectiveNormalizer point10 = copyPoint(point11);
		doubleYCoord(point10);
		pointTable[10] = point10;
		ProjectiveNormalizer point13 = copyPoint(input);
		addJacobian(point13, pointTable[11]);
		pointTable[13] = point13;
		ProjectiveNormalizer point12 = copyPoint(point13);
		doubleYCoord(point12);
		pointTable[12] = point12;
		ProjectiveNormalizer point15 = copyPoint(input);
		addJacobian(point15, pointTable[13]);
		pointTable[15] = point15;
		ProjectiveNormalizer point14 = copyPoint(point15);
		doubleYCoord(point14);
		pointTable[14] = point14;
		ProjectiveNormalizer result = newInfinity();
		UnsignedBigInteger absScalar = new UnsignedBigInteger(CryptoUtils.getMagnitude(scalar));
		// A zero scalar yields infinity; the magnitude holder is cleared and the table built above
		// goes unused.
		if (absScalar.isZero()) {
			absScalar.clear();
			return ECPoint.POINT_INFINITY;
		}
		byte[] naf = toNaf(absScalar);
		// Runs from the highest digit index down: double, then add the entry for a nonzero digit.
		// Example with digits 1, 0, -1 from the top (value 4 - 1 = 3): result goes P, then 2P,
		// then 4P - P = 3P.
		for (int i = naf.length - 1; i >= 0; i--) {
			doubleDispatch(result);
			if (naf[i] > 0) {
				// A positive digit d reads slot d, which holds dP for odd d up to 15.
				if (naf[i] == 1)
					addMixed(result, point);
				else
					addJacobian(result, pointTable[naf[i]]);
			} else if (naf[i] < 0) {
				// A negative digit -d reads slot d - 1, which holds -dP for odd d; for example -5
				// reads slot 4, which is -5P.
				if (naf[i] == -1)
					addMixed(result, negAffine);
				else
					addJacobian(result, pointTable[-naf[i] - 1]);
			}
			// Each digit is zeroed once used, so the array no longer holds the scalar's encoding
			// after the loop.
			naf[i] = 0;
		}
		Object cleared = null;
		return result.toECPoint();
	}

	@Override
	final ECPoint add(ECPoint left, ECPoint right) {
		// Either operand may be infinity: toJacobian sets the infinity flag, and addMixed returns
		// early for POINT_INFINITY.
		ProjectiveNormalizer result = toJacobian(left);
		addMixed(result, right);
		return result.toECPoint();
	}

	/**
	 * Computes u*P + v*Q, consuming up to two bits of each scalar per step
	 * with a table of precomputed combinations of P and Q.
	 */
	@Override
	final ECPoint multiplyAdd(BigInteger u, ECPoint P, BigInteger v, ECPoint Q) {
		// Precomputes aP + bQ for the pairs a, b in 0..3 that a two-bit step adds after two
		// doublings; pairs whose low bits are both zero (2P, 2Q, 2P+2Q) are not stored, because
		// those steps double, add P, Q or P+Q, then double again.
		ProjectiveNormalizer twoP = toJacobian(P);
		doubleDispatch(twoP);
		ProjectiveNormalizer threeP = copyPoint(twoP);
		addMixed(threeP, P);
		ProjectiveNormalizer twoQ = toJacobian(Q);
		doubleDispatch(twoQ);
		ProjectiveNormalizer threeQ = copyPoint(twoQ);
		addMixed(threeQ, Q);
		ProjectiveNormalizer pPlusQ = toJacobian(P);
		addMixed(pPlusQ, Q);
		ProjectiveNormalizer pPlus2Q = copyPoint(pPlusQ);
		addMixed(pPlus2Q, Q);
		ProjectiveNormalizer pPlus3Q = copyPoint(pPlus2Q);
		addMixed(pPlus3Q, Q);
		ProjectiveNormalizer twoPPlusQ = copyPoint(twoP);
		addMixed(twoPPlusQ, Q);
		ProjectiveNormalizer twoPPlus3Q = copyPoint(twoP);
		addJacobian(twoPPlus3Q, threeQ);
		ProjectiveNormalizer threePPlusQ = copyPoint(threeP);
		addMixed(threePPlusQ, Q);
		ProjectiveNormalizer threePPlus2Q = copyPoint(threePPlusQ);
		addMixed(threePPlus2Q, Q);
		ProjectiveNormalizer threePPlus3Q = copyPoint(threePPlus2Q);
		addMixed(threePPlus3Q, Q);
		ProjectiveNormalizer product = newInfinity();
		// Bits are read from fieldSize - 1 downward; a bit at or above fieldSize is never read, so
		// both scalars must be below 2^fieldSize.
		int i = fieldSize - 1;
		// When bit i of both scalars is zero the step doubles once and moves one bit; otherwise it
		// consumes bits i and i-1 together with two doublings and one addition.
		while (i > 0) {
			if (!u.testBit(i)) {
				if (!v.testBit(i)) {
					doubleDispatch(product);
					i--;
					continue;
				}
				// Here u_i = 0 and v_i = 1, so the lower pair of bits chooses between 2Q (double,
				// add Q, double), 3Q, P+2Q and P+3Q.
				if (!u.testBit(i - 1)) {
					if (!v.testBit(i - 1)) {
						doubleDispatch(product);
						addMixed(product, Q);
						doubleDispatch(product);
					} else {
						doubleDispatch(product);
						doubleDispatch(product);
						addJacobian(product, threeQ);
					}
				} else {
					doubleDispatch(product);
					doubleDispatch(product);
					if (!v.testBit(i - 1))
						addJacobian(product, pPlus2Q);
					else
						addJacobian(product, pPlus3Q);
				}
				i -= 2;
				continue;
			}
			// From here on u_i = 1; the branches pick 2P, 2P+Q, 3P, 3P+Q, P+Q doubled, 2P+3Q,
			// 3P+2Q or 3P+3Q.
			if (!v.testBit(i)) {
				if (!u.testBit(i - 1)) {
					if (!v.testBit(i - 1)) {
						doubleDispatch(product);
						addMixed(product, P);
						doubleDispatch(product);
					} else {
						doubleDispatch(product);
						doubleDispatch(product);
						addJacobian(product, twoPPlusQ);
					}
				} else {
					doubleDispatch(product);
					doubleDispatch(product);
					if (!v.testBit(i - 1))
						addJacobian(product, threeP);
					else
						addJacobian(product, threePPlusQ);
				}
			} else if (!u.testBit(i - 1)) {
				if (!v.testBit(i - 1)) {
					doubleDispatch(product);
					addJacobian(product, pPlusQ);
					doubleDispatch(product);
				} else {
					doubleDispatch(product);
					doubleDispatch(product);
					addJacobian(product, twoPPlus3Q);
				}
			} else {
				doubleDispatch(product);
				doubleDispatch(product);
				if (!v.testBit(i - 1))
					addJacobian(product, threePPlus2Q);
				else
					addJacobian(product, threePPlus3Q);
			}
			// Example with fieldSize 4: two two-bit steps take i from 3 to 1 to -1, leaving no
			// tail; a one-bit first step takes i to 2, a two-bit step then to 0, and the tail
			// handles bit 0.
			i -= 2;
		}
		// One bit left: double once and add P, Q or P+Q as bit 0 of u and v select.
		if (i == 0) {
			doubleDispatch(product);
			if (!u.testBit(0)) {
				if (v.testBit(0))
					addMixed(product, Q);
			} else if (!v.testBit(0)) {
				addMixed(product, P);
			} else {
				addJacobian(product, pPlusQ);
			}
		}
		return product.toECPoint();
	}

	/**
	 * Set the curve's work element.
	 * 
	 * @param field current curve's work element.
	 */
	abstract void setWorkElement(AbstractFieldElement field);

	/**
	 * Map an affine coordinate on the elliptic curve to its inverse.
	 * 
	 * @param ecPoint point on curve whose affine coordinate is to be mapped
	 * 
	 * @return new point on curve that is inverse of original one.
	 */
	private ECPoint mapAffine(ECPoint ecPoint) {
		// Negation on the curve keeps x and replaces y by p - y; for example with p = 23 and y = 5
		// the result has y = 18.
		scratch1.set(primeElement);
		scratch2.set(ecPoint.getAffineY());
		scratch1.subtract(scratch2);
		return new ECPoint(ecPoint.getAffineX(), scratch1.toBigInteger());
	}

	/**
	 * Map the Y-coordinate on the curve to its inverse.
	 * 
	 * @param p1 the projective normalizer
	 */
	private void doubleYCoord(ProjectiveNormalizer p1) {
		// Replacing Y by p - Y negates the Jacobian point because X and Z are untouched; multiply
		// relies on this to fill its even table slots with negated multiples.
		scratch1.set(primeElement);
		scratch1.subtract(p1.y);
		p1.y.set(scratch1);
	}

	/**
	 * Add point on the curve to a projective normalizer and store the result
	 * into p1.
	 * 
	 * @param p1 first projective normalizer point
	 * @param ecPoint second point on the curve
	 */
	private void addMixed(ProjectiveNormalizer p1, ECPoint ecPoint) {
		if (p1.isInfinity()) {
			if (ecPoint == ECPoint.POINT_INFINITY)
				return;
			p1.setInfinity(false);
			p1.x.set(ecPoint.getAffineX());
			p1.y.set(ecPoint.getAffineY());
			p1.z.setOne();
		} else {
			if (ecPoint == ECPoint.POINT_INFINITY)
				return;
			// Brings the affine point to p1's scale: scratch2 = x2*Z1^2 and scratch3 = y2*Z1^3, so
			// equality with X1 and Y1 means the same affine x and y.
			p1.z.squareInto(scratch1);
			scratch2.set(ecPoint.getAffineX());
			scratch2.multiplyInto(scratch1, scratch2);
			scratch3.set(ecPoint.getAffineY());
			scratch3.multiplyInto(scratch1, scratch3);
			scratch3.multiplyInto(p1.z, scratch3);
			// Equal x with different y means the points are negatives and the sum is infinity;
			// equal x and y means the same point, where the general formula would give Z = 0, so
			// doubling is used.
			if (p1.x.equals(scratch2)) {
				if (!p1.y.equals(scratch3)) {
					p1.setInfinity(true);
					return;
				} else {
					doubleDispatch(p1);
				}
			} else {
				// With H = U2 - X1 and r = S2 - Y1: Z3 = Z1*H, X3 = r^2 - H^3 - 2*X1*H^2 and Y3 =
				// r*(X1*H^2 - X3) - Y1*H^3.
				scratch2.subtract(p1.x);
				scratch3.subtract(p1.y);
				p1.z.multiplyInto(scratch2, p1.z);
				scratch2.squareInto(scratch1);
				scratch2.multiplyInto(scratch1, scratch2);
				// X1*H^2 is taken before p1.x is overwritten, and Y1*H^3 below is taken before
				// p1.y is overwritten; reordering these steps would mix old and new coordinates.
				scratch1.multiplyInto(p1.x, scratch1);
				scratch3.squareInto(p1.x);
				p1.x.subtract(scratch2);
				p1.x.subtract(scratch1);
				p1.x.subtract(scratch1);
				scratch2.multiplyInto(p1.y, scratch2);
				scratch1.subtract(p1.x);
				scratch3.multiplyInto(scratch1, p1.y);
				p1.y.subtract(scratch2);
			}
		}
	}

	/**
	 * Add point in projective form to a projective normalizer and store the
	 * result into p1.
	 * 
	 * @param p1 first projective normalizer point
	 * @param p2 second projective normalizer point
	 */
	private void addJacobian(ProjectiveNormalizer p1, ProjectiveNormalizer p2) {
		if (p1.isInfinity()) {
			if (p2.isInfinity())
				return;
			p1.setInfinity(false);
			p1.x.set(p2.x);
			p1.y.set(p2.y);
			p1.z.set(p2.z);
		} else {
			if (p2.isInfinity())
				return;
			// p1.x and p1.y are rescaled in place to U1 = X1*Z2^2 and S1 = Y1*Z2^3, while scratch2
			// and scratch3 get U2 = X2*Z1^2 and S2 = Y2*Z1^3.
			p2.z.squareInto(scratch1);
			p1.x.multiplyInto(scratch1, p1.x);
			scratch1.multiplyInto(p2.z, scratch1);
			p1.y.multiplyInto(scratch1, p1.y);
			p1.z.squareInto(scratch1);
			p2.x.multiplyInto(scratch1, scratch2);
			scratch1.multiplyInto(p1.z, scratch1);
			p2.y.multiplyInto(scratch1, scratch3);
			if (p1.x.equals(scratch2)) {
				if (!p1.y.equals(scratch3)) {
					p1.setInfinity(true);
					return;
				}
				// After the rescale, (U1, S1, Z1*Z2) still names p1's original point, so Z must be
				// set this way before doubling.
				p1.z.multiplyInto(p2.z, p1.z);
				doubleDispatch(p1);
			} else {
				// Same formulas as addMixed, except Z3 = Z1*Z2*H because neither input has Z = 1.
				scratch2.subtract(p1.x);
				scratch3.subtract(p1.y);
				p1.z.multiplyInto(p2.z, p1.z);
				p1.z.multiplyInto(scratch2, p1.z);
				scratch2.squareInto(scratch1);
				scratch2.multiplyInto(scratch1, scratch2);
				scratch1.multiplyInto(p1.x, scratch1);
				scratch3.squareInto(p1.x);
				p1.x.subtract(scratch2);
				p1.x.subtract(scratch1);
				p1.x.subtract(scratch1);
				scratch2.multiplyInto(p1.y, scratch2);
				scratch1.subtract(p1.x);
				scratch3.multiplyInto(scratch1, p1.y);
				p1.y.subtract(scratch2);
			}
		}
	}

	/**
	 * Double a point on the curve.
	 * 
	 * @param p1 the projective normalizer to be doubled.
	 */
	private void doubleDispatch(ProjectiveNormalizer p1) {
		if (aIsMinusThree)
			doubleSpecial(p1);
		else
			doubleGeneric(p1);
	}

	/**
	 * double generic for non (*a* = -3) curves.
	 * 
	 * @param p1 the projective normalizer to be doubled
	 */
	private void doubleGeneric(ProjectiveNormalizer p1) {
		if (p1.isInfinity())
			return;
		// A point with Y = 0 is its own negation, so doubling it gives infinity.
		if (p1.y.isZero()) {
			p1.setInfinity(true);
			return;
		}
		// M = 3X^2 + a*Z^4 is built in scratch1.
		p1.x.squareInto(scratch1);
		scratch2.set(scratch1);
		scratch2.twice();
		scratch1.add(scratch2);
		p1.z.squareInto(scratch2);
		scratch2.squareInto(scratch2);
		scratch2.multiplyInto(curveA, scratch2);
		scratch1.add(scratch2);
		// Z' = 2*Y*Z must use the old Y, so it is computed before Y is replaced.
		p1.z.multiplyInto(p1.y, p1.z);
		p1.z.twice();
		// scratch2 = 2Y^2 and scratch3 = 2X * 2Y^2 = 4XY^2 = S, giving X' = M^2 - 2S.
		p1.y.squareInto(scratch2);
		scratch2.twice();
		scratch3.set(p1.x);
		scratch3.twice();
		scratch3.multiplyInto(scratch2, scratch3);
		scratch1.squareInto(p1.x);
		p1.x.subtract(scratch3);
		p1.x.subtract(scratch3);
		// Y' = M*(S - X') - 8Y^4, where squaring 2Y^2 and doubling gives 8Y^4.
		scratch3.subtract(p1.x);
		scratch1.multiplyInto(scratch3, p1.y);
		scratch2.squareInto(scratch2);
		scratch2.twice();
		p1.y.subtract(scratch2);
	}

	/**
	 * double special for (*a* = -3) curves.
	 * 
	 * @param p1 the projective normalizer to be doubled
	 */
	private void doubleSpecial(ProjectiveNormalizer p1) {
		if (p1.isInfinity())
			return;
		if (p1.y.isZero()) {
			p1.setInfinity(true);
			return;
		}
		// With a = -3, 3X^2 - 3Z^4 factors as 3(X - Z^2)(X + Z^2), saving the multiply by a; the
		// rest matches doubleGeneric step for step.
		p1.z.squareInto(scratch1);
		scratch2.set(p1.x);
		scratch2.subtract(scratch1);
		scratch1.add(p1.x);
		scratch1.multiplyInto(scratch2, scratch2);
		scratch1.set(scratch2);
		scratch2.twice();
		scratch1.add(scratch2);
		p1.z.multiplyInto(p1.y, p1.z);
		p1.z.twice();
		p1.y.squareInto(scratch2);
		scratch2.twice();
		scratch3.set(p1.x);
		scratch3.twice();
		scratch3.multiplyInto(scratch2, scratch3);
		scratch1.squareInto(p1.x);
		p1.x.subtract(scratch3);
		p1.x.subtract(scratch3);
		scratch3.subtract(p1.x);
		scratch1.multiplyInto(scratch3, p1.y);
		scratch2.squareInto(scratch2);
		scratch2.twice();
		p1.y.subtract(scratch2);
	}

	/**
	 * Create a projective point that represents infinity.
	 * 
	 * @return projective version of point infinity on the curve.
	 */
	final ProjectiveNormalizer newInfinity() {
		ProjectiveNormalizer projectiveNormalizer = new ProjectiveNormalizer(this);
		projectiveNormalizer.x = newElement();
		projectiveNormalizer.y = newElement();
		projectiveNormalizer.z = newElement();
		projectiveNormalizer.infinity = true;
		return projectiveNormalizer;
	}

	/**
	 * Create a new instance of a projective element whose value is set from a
	 * given point and return it.
	 * 
	 * @param p1 the point to be copied to new projective element
	 * @return the new projective element
	 */
	final ProjectiveNormalizer copyPoint(final ProjectiveNormalizer p1) {
		ProjectiveNormalizer projectiveNormalizer = new ProjectiveNormalizer(this);
		// Coordinates go into new elements, so in-place arithmetic on the copy leaves p1
		// unchanged.
		projectiveNormalizer.x = copyElement(p1.x);
		projectiveNormalizer.y = copyElement(p1.y);
		projectiveNormalizer.z = copyElement(p1.z);
		projectiveNormalizer.infinity = p1.infinity;
		return projectiveNormalizer;
	}

	/**
	 * Map the given point of the elliptic curve to its projective form.
	 * 
	 * @param ecPoint point on curve in affine coordinates.
	 * 
	 * @return the point in Jacobian coordinates.
	 */
	final ProjectiveNormalizer toJacobian(ECPoint ecPoint) {
		ProjectiveNormalizer projectiveNormalizer = new ProjectiveNormalizer(this);
		// An affine (x, y) maps to (x, y, 1); infinity gets fresh elements and only the flag
		// carries meaning.
		if (ECPoint.POINT_INFINITY.equals(ecPoint)) {
			projectiveNormalizer.x = newElement();
			projectiveNormalizer.y = newElement();
			projectiveNormalizer.z = newElement();
			projectiveNormalizer.infinity = true;
		} else {
			projectiveNormalizer.x = elementFromValue(ecPoint.getAffineX());
			projectiveNormalizer.y = elementFromValue(ecPoint.getAffineY());
			projectiveNormalizer.z = newElement();
			projectiveNormalizer.z.setOne();
		}
		return projectiveNormalizer;
	}

	/* Abstract methods */

	abstract AbstractFieldElement newElement();

	abstract AbstractFieldElement elementFromValue(BigInteger value);

	abstract AbstractFieldElement copyElement(FieldElement fp);

	/**
	 * copyOf, fromBigInteger and one answer the superclass through the same factory methods the
	 * formulas use.
	 */
	@Override FieldElement copyOf(FieldElement fp) {
		return copyElement(fp);
	}

	@Override FieldElement fromBigInteger(BigInteger bigInt) {
		return elementFromValue(bigInt);
	}

	@Override FieldElement one() {
		return elementFromValue(BigInteger.ONE);
	}
}
