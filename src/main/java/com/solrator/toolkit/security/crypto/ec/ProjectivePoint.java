package com.solrator.toolkit.security.crypto.ec;

import java.security.spec.ECPoint;

/**
 * <p>
 * Internal representation of a point in the elliptic curve.
 * </p>
 */
final class ProjectivePoint {

    /**
     * Holds affine x and y with no z, which toECPoint reads directly. ECPointMath changes x and y
     * in place. They stay null until the building method sets them.
     */
    boolean infinity;
    final ECPointMath curve;
    AbstractBinaryElement x;
    AbstractBinaryElement y;

    /**
     * <p>
     * Instantiate with a pointer to the curve math.
     * </p>
     *
     * @param curve The curve math that will be used for various algorithms performed on this point.
     */
    ProjectivePoint(final ECPointMath curve) {
        this.curve = curve;
    }

    /**
     * <p>
     * Get the public key point corresponding to this point.
     * </p>
     *
     * @return ECPoint representation of this point.
     */
    ECPoint toECPoint() {
        // While infinity is set, x and y are ignored.
        if (isInfinity())
            return ECPoint.POINT_INFINITY;
        return new ECPoint(x.toBigInteger(), y.toBigInteger());
    }

    /**
     * <p>
     * Get infinity status of this point.
     * </p>
     *
     * @return True if this point represents infinity, false otherwise.
     */
    boolean isInfinity() {
        return infinity;
    }

    /**
     * <p>
     * Set infinity status of this point.
     * </p>
     *
     * @param b The new value associated with the infinity status of this point.
     */
    void setInfinity(final boolean b) {
        infinity = b;
    }
}
