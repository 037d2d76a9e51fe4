package com.solrator.toolkit.security.crypto.ec;

import java.security.spec.ECPoint;

/**
 * <p>
 * Internal Projective and affine coordinates representation of a point in the elliptic curve.
 * </p>
 */
final class ProjectiveNormalizer {

    /**
     * Jacobian coordinates: affine x is x/z^2 and affine y is y/z^3. The scratch elements belong
     * to curve and are shared with its other operations.
     */
    boolean infinity;
    final AbstractJacobianCurve curve;
    AbstractFieldElement x;
    AbstractFieldElement y;
    AbstractFieldElement z;

    /**
     * <p>
     * Instantiate with a pointer to the curve math.
     * </p>
     *
     * @param curve The curve math that will be used for various algorithms performed on this point.
     */
    ProjectiveNormalizer(final AbstractJacobianCurve curve) {
        this.curve = curve;
    }

    /**
     * <p>
     * Get the public key point corresponding to this normalizer.
     * </p>
     *
     * @return ECPoint representation of normalized point.
     */
    ECPoint toECPoint() {
        if (isInfinity())
            return ECPoint.POINT_INFINITY;
        // scratch1 becomes 1/z, then scratch2 becomes 1/z^2, then scratch1 becomes 1/z^3. 1/z^2
        // must be formed before scratch1 is overwritten. x, y and z are left unchanged.
        z.invert(curve.scratch1);
        curve.scratch1.multiplyInto(curve.scratch1, curve.scratch2);
        curve.scratch1.multiplyInto(curve.scratch2, curve.scratch1);
        curve.scratch2.multiplyInto(x, curve.scratch2);
        curve.scratch1.multiplyInto(y, curve.scratch1);
        return new ECPoint(curve.scratch2.toBigInteger(), curve.scratch1.toBigInteger());
    }

    /**
     * <p>
     * Get infinity status of this normalizer.
     * </p>
     *
     * @return True if this point represents infinity, false otherwise.
     */
    boolean isInfinity() {
        return infinity;
    }

    /**
     * <p>
     * Set infinity status of this normalizer.
     * </p>
     *
     * @param b The new value associated with the infinity status of this point.
     */
    void setInfinity(final boolean b) {
        infinity = b;
    }
}
