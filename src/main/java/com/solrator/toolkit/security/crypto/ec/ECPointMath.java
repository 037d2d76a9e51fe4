/*
 * Performs scalar multiplication, point addition and two-scalar multiply-add on an elliptic curve
 * over a binary field, y² + xy = x³ + ax² + b, which is the form its addition and doubling
 * formulas follow. Points are held as affine x and y elements plus an infinity flag. Public
 * methods convert ECPoint inputs with toProjective, change them in place through addPoints and
 * doublePoint, and convert back with toECPoint. Subclasses supply the element factories. The
 * coefficient a and two scratch elements are instance state used by every operation, so calls on
 * one instance must not overlap.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.util.CryptoUtils;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * <p>
 * Elliptic curve point math. Surface operations needed to implement elliptic curve algorithms.
 * </p>
 */
abstract class ECPointMath extends EcArithmetic {

    /**
     * Curve coefficient a, added into every new x-coordinate by addPoints and doublePoint.
     */
    private AbstractBinaryElement curveA;
    /**
     * Bit size of the field; multiplyAdd reads scalar bits only from fieldSize - 1 down to 0.
     */
    int fieldSize;
    /**
     * Working elements reused across calls: addPoints uses both and doublePoint only scratch2.
     * addPoints calls doublePoint only on paths that return straight after, so neither overwrites
     * values the other still needs.
     */
    private AbstractBinaryElement scratch1;
    private AbstractBinaryElement scratch2;

    ECPointMath(ECParameterSpec parameters) {
        super(parameters);
        final EllipticCurve ellipticCurve = parameters.getCurve();
        // fieldSize is set before curveA and the scratch elements are built because these factory
        // calls reach subclass code, such as BinaryECPointMath.zeroElement, that sizes elements
        // from fieldSize while the subclass constructor has not yet run.
        fieldSize = ellipticCurve.getField().getFieldSize();
        curveA = elementFromBigInteger(ellipticCurve.getA());
        scratch1 = newZeroElement();
        scratch2 = newZeroElement();
    }

    /** {@inheritDoc} */
    @Override
    final ECPoint multiply(final BigInteger k, final ECPoint p) {
        // Negative scalars are rejected. An infinity input and a k of zero both give infinity, the
        // latter only after the table below is built.
        if (k.compareTo(BigInteger.ZERO) < 0)
            throw new IllegalArgumentException("Given integer must not be negative.");
        if (p == ECPoint.POINT_INFINITY)
            return ECPoint.POINT_INFINITY;
        final ProjectivePoint qp;
        {
            // pp is P, np becomes -P and qp becomes 2P. Each table entry is 2P plus the previous
            // odd multiple, so 3P = 2P + P, 5P = 2P + 3P, and so on up to 15P.
            final ProjectivePoint pp = toProjective(p);
            final ProjectivePoint np = copyPoint(pp);
            normalize(np);
            qp = copyPoint(pp);
            doublePoint(qp);
            // odd[n] holds nP for odd n, odd[n - 1] holds -nP
            final ProjectivePoint[] odd = new ProjectivePoint[16];
            odd[3] = copyPoint(qp);
            addPoints(odd[3], pp);
            odd[2] = copyPoint(odd[3]);
            normalize(odd[2]);
            odd[5] = copyPoint(qp);
            addPoints(odd[5], odd[3]);
            odd[4] = copyPoint(odd[5]);
            normalize(odd[4]);
            odd[7] = copyPoint(qp);
            addPoints(odd[7], odd[5]);
            odd[6] = copyPoint(odd[7]);
            normalize(odd[6]);
            odd[9] = copyPoint(qp);
            addPoints(odd[9], odd[7]);
            odd[8] = copyPoint(odd[9]);
            normalize(odd[8]);
            odd[11] = copyPoint(qp);
            addPoints(odd[11], odd[9]);
            odd[10] = copyPoint(odd[11]);
            normalize(odd[10]);
            odd[13] = copyPoint(qp);
            addPoints(odd[13], odd[11]);
            odd[12] = copyPoint(odd[13]);
            normalize(odd[12]);
            odd[15] = copyPoint(qp);
            addPoints(odd[15], odd[13]);
            odd[14] = copyPoint(odd[15]);
            normalize(odd[14]);
            final ProjectivePoint pr = createInfinity();
            final UnsignedBigInteger uk = new UnsignedBigInteger(CryptoUtils.getMagnitude(k));
            if (uk.isZero()) {
                // For a zero magnitude the value is cleared and infinity returned without entering
                // the loop.
                uk.clear();
                return ECPoint.POINT_INFINITY;
            }
            final byte[] na = toNaf(uk);
            // Digits are read from the last index down, doubling before each add, so index 0 is
            // least significant. The lookup is right only for odd digits up to 15 in magnitude,
            // since even slots hold negatives. For digits {-1, 0, 1}: infinity, add P, double to
            // 2P, double to 4P, add -P, giving 3P.
            for (int j = na.length - 1; j >= 0; j--) {
                doublePoint(pr);
                final byte nj = na[j];
                // Digits of magnitude 1 use pp and np directly, since the table starts at 3P.
                if (nj > 0)
                    if (nj == 1)
                        addPoints(pr, pp);
                    else
                        addPoints(pr, odd[nj]);
                else if (nj < 0)
                    if (nj == -1)
                        addPoints(pr, np);
                    else
                        addPoints(pr, odd[(-nj) - 1]);
            }
            return pr.toECPoint();
        }
    }

    /** {@inheritDoc} */
    @Override
    final ECPoint add(final ECPoint p, final ECPoint q) {
        // addPoints handles infinity on either side and throws ArithmeticException when distinct
        // points share an x-coordinate without being inverses.
        final ProjectivePoint pr = toProjective(p);
        addPoints(pr, toProjective(q));
        return pr.toECPoint();
    }

    /** {@inheritDoc} */
    @Override
    final ECPoint multiplyAdd(final BigInteger k1, final ECPoint p, final BigInteger k2, final ECPoint q) {
        // Computes k1·P + k2·Q in one pass over both scalars using combinations aP + bQ with a and
        // b in 0..3. A window whose two values are both even is done as double, add half the pair,
        // double, so no entry for 2Q or 2P + 2Q is needed; twoP and twoQ only serve to build other
        // entries.
        final ProjectivePoint tempP = toProjective(p);
        final ProjectivePoint tempQ = toProjective(q);
        final ProjectivePoint twoP = copyPoint(tempP);
        doublePoint(twoP);
        final ProjectivePoint threeP = copyPoint(twoP);
        addPoints(threeP, tempP);
        final ProjectivePoint twoQ = copyPoint(tempQ);
        doublePoint(twoQ);
        final ProjectivePoint threeQ = copyPoint(twoQ);
        addPoints(threeQ, tempQ);
        final ProjectivePoint pPlusQ = copyPoint(tempP);
        addPoints(pPlusQ, tempQ);
        final ProjectivePoint pPlus2Q = copyPoint(pPlusQ);
        addPoints(pPlus2Q, tempQ);
        final ProjectivePoint pPlus3Q = copyPoint(pPlus2Q);
        addPoints(pPlus3Q, tempQ);
        final ProjectivePoint twoPPlusQ = copyPoint(twoP);
        addPoints(twoPPlusQ, tempQ);
        final ProjectivePoint twoPPlus3Q = copyPoint(twoP);
        addPoints(twoPPlus3Q, threeQ);
        final ProjectivePoint threePPlusQ = copyPoint(threeP);
        addPoints(threePPlusQ, tempQ);
        final ProjectivePoint threePPlus2Q = copyPoint(threePPlusQ);
        addPoints(threePPlus2Q, tempQ);
        final ProjectivePoint threePPlus3Q = copyPoint(threePPlus2Q);
        addPoints(threePPlus3Q, tempQ);
        final ProjectivePoint pr = createInfinity();
        // When both scalars have a zero at bit fb, one doubling consumes a single bit. Otherwise
        // bits fb and fb - 1 of each scalar form a window (a, b) and two bits are consumed. With
        // fieldSize 3, k1 = 6 and k2 = 3, window (3, 1) adds 3P + Q; the tail then doubles to 6P +
        // 2Q and adds Q, giving 6P + 3Q.
        int fb = fieldSize - 1;
        // Consume the scalars two bits at a time, using the precomputed combinations
        while (fb > 0) {
            if (!k1.testBit(fb)) {
                if (!k2.testBit(fb)) {
                    doublePoint(pr);
                    fb--;
                    continue;
                }
                if (!k1.testBit(fb - 1)) {
                    if (!k2.testBit(fb - 1)) {
                        doublePoint(pr);
                        addPoints(pr, tempQ);
                        doublePoint(pr);
                    } else {
                        doublePoint(pr);
                        doublePoint(pr);
                        addPoints(pr, threeQ);
                    }
                } else {
                    doublePoint(pr);
                    doublePoint(pr);
                    if (!k2.testBit(fb - 1))
                        addPoints(pr, pPlus2Q);
                    else
                        addPoints(pr, pPlus3Q);
                }
                fb -= 2;
                continue;
            }
            if (!k2.testBit(fb)) {
                if (!k1.testBit(fb - 1)) {
                    if (!k2.testBit(fb - 1)) {
                        doublePoint(pr);
                        addPoints(pr, tempP);
                        doublePoint(pr);
                    } else {
                        doublePoint(pr);
                        doublePoint(pr);
                        addPoints(pr, twoPPlusQ);
                    }
                } else {
                    doublePoint(pr);
                    doublePoint(pr);
                    if (!k2.testBit(fb - 1))
                        addPoints(pr, threeP);
                    else
                        addPoints(pr, threePPlusQ);
                }
            } else if (!k1.testBit(fb - 1)) {
                if (!k2.testBit(fb - 1)) {
                    doublePoint(pr);
                    addPoints(pr, pPlusQ);
                    doublePoint(pr);
                } else {
                    doublePoint(pr);
                    doublePoint(pr);
                    addPoints(pr, twoPPlus3Q);
                }
            } else {
                doublePoint(pr);
                doublePoint(pr);
                if (!k2.testBit(fb - 1))
                    addPoints(pr, threePPlus2Q);
                else
                    addPoints(pr, threePPlus3Q);
            }
            fb -= 2;
        }
        // The loop ends with fb at 0 or -1. At 0, the last bit of each scalar still needs one
        // doubling and an add of P, Q or P + Q.
        if (fb == 0) {
            doublePoint(pr);
            if (!k1.testBit(0)) {
                if (k2.testBit(0))
                    addPoints(pr, tempQ);
            } else if (!k2.testBit(0))
                addPoints(pr, tempP);
            else
                addPoints(pr, pPlusQ);
        }
        return pr.toECPoint();
    }

    /**
     * <p>
     * Create the infinity point.
     * </p>
     *
     * @return The point at infinity.
     */
    final ProjectivePoint createInfinity() {
        // Zero x and y elements are allocated even for infinity, because addPoints later copies
        // coordinates into them in place.
        final ProjectivePoint reply = new ProjectivePoint(this);
        reply.x = newZeroElement();
        reply.y = newZeroElement();
        reply.setInfinity(true);
        return reply;
    }

    /**
     * <p>
     * Copy the provided point.
     * </p>
     *
     * @param q The point to copy.
     * @return A new point with the same coordinates and infinity status.
     */
    final ProjectivePoint copyPoint(final ProjectivePoint q) {
        // Callers change the copy in place right after, so the table entries depend on fromElement
        // giving new elements rather than sharing q's.
        final ProjectivePoint reply = new ProjectivePoint(this);
        reply.x = fromElement(q.x);
        reply.y = fromElement(q.y);
        reply.setInfinity(q.isInfinity());
        return reply;
    }

    /**
     * <p>
     * Make desired curve coordinate system point from the provided public key point.
     * </p>
     *
     * @param p The public key point.
     * @return A curve coordinate system point.
     */
    final ProjectivePoint toProjective(final ECPoint p) {
        final ProjectivePoint reply = new ProjectivePoint(this);
        // The infinity point gets zero elements as in createInfinity; any other point has its
        // affine coordinates loaded directly.
        if (ECPoint.POINT_INFINITY.equals(p)) {
            reply.x = newZeroElement();
            reply.y = newZeroElement();
            reply.setInfinity(true);
        } else {
            reply.x = elementFromBigInteger(p.getAffineX());
            reply.y = elementFromBigInteger(p.getAffineY());
        }
        return reply;
    }

    /**
     * <p>
     * Make a new curve element.
     * </p>
     *
     * @return A curve coordinate system element.
     */
    abstract AbstractBinaryElement newZeroElement();

    /**
     * <p>
     * Make desired curve coordinate system point element.
     * </p>
     *
     * @param v The value for the element.
     * @return A curve coordinate system element.
     */
    abstract AbstractBinaryElement elementFromBigInteger(BigInteger v);

    /**
     * <p>
     * Make desired curve coordinate system element from the provided field element.
     * </p>
     *
     * @param e The field element.
     * @return A curve coordinate system element.
     */
    abstract AbstractBinaryElement fromElement(FieldElement e);

    /** {@inheritDoc} */
    @Override
    FieldElement copyOf(final FieldElement e) {
        return fromElement(e);
    }

    /** {@inheritDoc} */
    @Override
    FieldElement fromBigInteger(final BigInteger v) {
        return elementFromBigInteger(v);
    }

    /** {@inheritDoc} */
    @Override
    FieldElement one() {
        final AbstractBinaryElement e = newZeroElement();
        e.addOne();
        return e;
    }

    /**
     * <p>
     * Replace the point with its negative by adding x to y.
     * </p>
     */
    private void normalize(final ProjectivePoint q) {
        // On this curve form the negative of (x, y) is (x, x + y); infinity is its own negative.
        if (q.infinity)
            return;
        q.y.add(q.x);
    }

    /**
     * <p>
     * Add the specified points.
     * </p>
     *
     * @param p The combined point.
     * @param q The point to add.
     */
    private void addPoints(final ProjectivePoint p, final ProjectivePoint q) {
        // Infinity is the identity: adding to infinity copies q's coordinates into p's existing
        // elements, and adding infinity leaves p as it is.
        if (p.isInfinity()) {
            if (!q.isInfinity()) {
                p.setInfinity(false);
                p.x.copyFrom(q.x);
                p.y.copyFrom(q.y);
            }
            return;
        } else if (q.isInfinity())
            return;
        // Equal x-coordinates leave the chord slope undefined. An equal y means doubling; a y
        // equal to q.x + q.y means q is -p and the sum is infinity; any other y throws.
        if (p.x.equals(q.x)) {
            if (p.y.equals(q.y)) {
                doublePoint(p);
                return;
            } else {
                scratch1.copyFrom(q.x);
                scratch1.add(q.y);
                if (p.y.equals(scratch1)) {
                    p.setInfinity(true);
                    return;
                } else
                    throw new ArithmeticException(
                            "Invalid points: During an attempt to add two points it was detected that the points have the same x-coordinate, but are distinct points and are not inverses of one another; one or both of the points are not on the curve and are thus invalid");
            }
        }
        // The chord slope λ = (y1 + y2) / (x1 + x2) ends in scratch, then scratch1 becomes x3 = λ²
        // + λ + x1 + x2 + a.
        scratch1.copyFrom(p.x);
        scratch1.add(q.x);
        final AbstractBinaryElement scratch = scratch2;
        scratch.copyFrom(p.y);
        scratch.add(q.y);
        scratch.divide(scratch1, scratch);
        scratch1.copyFrom(scratch);
        scratch1.square(scratch1);
        scratch1.add(scratch);
        scratch1.add(p.x);
        scratch1.add(q.x);
        scratch1.add(curveA);
        // y3 = λ(x1 + x3) + x3 + y1 is formed while p.x still holds x1, which is why x3 is copied
        // into p.x only at the end.
        p.x.add(scratch1);
        scratch.multiply(p.x, scratch);
        scratch.add(scratch1);
        p.y.add(scratch);
        p.x.copyFrom(scratch1);
    }

    /**
     * <p>
     * Double the specified point.
     * </p>
     *
     * @param p The combined point.
     */
    private void doublePoint(final ProjectivePoint p) {
        if (p.isInfinity())
            return;
        // At x = 0 the tangent is vertical, so doubling gives infinity; the check also keeps the
        // division below from dividing by zero.
        if (p.x.isZero()) {
            p.setInfinity(true);
            return;
        }
        // λ = x + y / x is kept in p.y, and scratch2 then becomes x3 = λ² + λ + a.
        p.y.divide(p.x, p.y);
        p.y.add(p.x);
        final AbstractBinaryElement scratch = scratch2;
        scratch.copyFrom(p.y);
        scratch.square(scratch);
        scratch.add(p.y);
        scratch.add(curveA);
        // y3 = (λ + 1)·x3 + x², with p.x squared in place before it is replaced by x3.
        p.y.addOne();
        p.y.multiply(scratch, p.y);
        p.x.square(p.x);
        p.y.add(p.x);
        p.x.copyFrom(scratch);
    }
}
