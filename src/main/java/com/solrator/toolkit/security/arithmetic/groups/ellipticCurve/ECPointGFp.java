package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldElement;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 *  Private implementation of <code>ECPoint</code> in terms of operations
 *  in GF(p).
 */
public class ECPointGFp extends ECPoint {

    /**
     * When atInfinity is true, x and y are null and only curve and field are set.
     */
    private EllipticCurve curve;
    private FieldElement x;
    private FieldElement y;
    private Field field;
    private boolean atInfinity;

    /**
     * Builds the identity (point at infinity) for this curve.
     */
    protected ECPointGFp(EllipticCurve curve) {
        atInfinity = true;
        x = null;
        y = null;
        y = null;
        this.curve = curve;
        this.field = curve.getField();
    }

    /**
     *  Instantiates a GF(p) point on the given curve, with the given x
     *  and y coordinates.
     */
    public ECPointGFp(FieldElement elementX, FieldElement elementY, EllipticCurve curve) throws IllegalArgumentException {
        initialize(elementX, elementY, curve,true);
    }
    
    /** package private since person utilizing this constructor should ensure the point is on the curve
     * 
     * @param elementX the x-coordinate
     * @param elementY the y-coordinate
     * @param curve the curve of the point
     * @param validatePoint whether to check that the point lies on the curve
     * @throws IllegalArgumentException
     */
    ECPointGFp(FieldElement elementX, FieldElement elementY, EllipticCurve curve,boolean validatePoint) throws IllegalArgumentException {
        // Passing false skips the curve-equation check. Only add and doublePoint do this, since
        // their inputs are already points on the curve.
        initialize(elementX, elementY, curve,validatePoint);
    }
    private void initialize(FieldElement elementX, FieldElement elementY, EllipticCurve curve,boolean validatePoint) throws IllegalArgumentException {
        // The field checks run even when curve validation is skipped.
        if (!(elementX.getField().equals(elementY.getField()))) {
            throw new IllegalArgumentException("Fatal Error. The field elements are not linked to the same field.");
        } else if (!(elementX.getField().equals(curve.getField()))) {
            throw new IllegalArgumentException("Fatal Error. The field elements and the curve are not linked to the same field.");
        } else {
            this.atInfinity = false;
            this.x = elementX;
            this.y = elementY;
            this.curve = curve;
            this.field = this.curve.getField();
            if (!validatePoint || this.isOnCurve()) {
                return;
            } else {
                throw new IllegalArgumentException("Fatal Error. This is not a valid point on this curve.");
            }
        }
    }

    /**
     * Constructs and returns a new point Q that is the result
     * of adding the given point P to this one.
     */
    public ECPoint add(ECPoint point) {
        ECPoint newPoint = null;
        if (isPointAtInfinity()) {
            newPoint = point;
        } else if (point.isPointAtInfinity()) {
            newPoint = this;
        } else {
            FieldElement elementX = point.getXCoordinate();
            FieldElement elementY = point.getYCoordinate();
            FieldElement myX = getXCoordinate();
            FieldElement myY = getYCoordinate();
            // Equal x means either the same point, which is doubled, or negatives of each other
            // (y2 = -y1), whose sum is infinity. This assumes both points are on the curve.
            if (myX.equals(elementX)) {
                if (myY.equals(elementY) == true) {
                    newPoint = doublePoint();
                } else {
                    // inverse
                    newPoint = new ECPointGFp(curve);
                }
            } else {
                // Chord rule: lambda = (y2-y1)/(x2-x1), x3 = lambda^2 - x1 - x2, y3 =
                // lambda*(x1-x3) - y1. The x values differ, so the inverse exists.
                FieldElement lambda = ((elementY.subtract(myY)).multiply((elementX.subtract(myX)).multiplicativeInverse()));
                FieldElement elementXi = ((lambda.multiply(lambda)).subtract(myX)).subtract(elementX);
                FieldElement elementYi = (((myX.subtract(elementXi)).multiply(lambda))).subtract(myY);
                newPoint = new ECPointGFp(elementXi, elementYi, curve, false);
            }
        }
        return newPoint;
    }

    public ECPoint doublePoint() {
        ECPoint resultPoint = null;
        if(isPointAtInfinity()) {
            resultPoint = this;
        } else {
           FieldElement myX = getXCoordinate();
           FieldElement myY = getYCoordinate();
           // When y is 0 the tangent is vertical, so 2P is infinity. This branch also avoids
           // inverting zero.
           if(myY.equals(field.getZeroElement())) {
               resultPoint = new ECPointGFp(curve);
           } else {
               FieldElement inverseOfTwoY = (myY.add(myY)).multiplicativeInverse();
               FieldElement xSquared = myX.multiply(myX);
               // Tangent slope lambda = (3x^2 + a) / (2y), with 3x^2 built from additions.
               FieldElement lambda = (((((xSquared.add(xSquared)).add(xSquared)).add(curve.getA())).multiply(inverseOfTwoY)));
               FieldElement elementXi = ((lambda.multiply(lambda)).subtract(myX)).subtract(myX);
               FieldElement elementYi = (((myX.subtract(elementXi)).multiply(lambda))).subtract(myY);
               resultPoint = new ECPointGFp(elementXi, elementYi, curve,false);
           }
        }
        return resultPoint;
    }

    /**
     *  True if this point is the point at infinity serving
     *  as the additive identity for this curve.
     */
    public boolean isPointAtInfinity() {
        return atInfinity;
    }

    /**
     *  The elliptic curve on which this point lies
     */
    public EllipticCurve getCurve() {
        return curve;
    }

    /**
     *  The x-coordinate of this point.
     */
    public FieldElement getXCoordinate() {
        return x;
    }

    /**
     *  The y-coordinate of this point.
     */
    public FieldElement getYCoordinate() {
        return y;
    }


    /**
     * Tests the equality between this object and another. Returns true
     * if the two objects represent the same point on the same curve.
     */
    public boolean equals(Object other) {
        boolean result = false;
        if (!(other instanceof ECPoint)) {
            result = false;
        } else {
            ECPoint point = (ECPoint) other;
            // Points on different curves are never equal, whatever their coordinates.
            if(! curve.equals( point.getCurve()) ) {
                return false;
            }
            if (isPointAtInfinity() || point.isPointAtInfinity()) {
                return isPointAtInfinity() && point.isPointAtInfinity();
            }
            result = true;
            // The serious check; otherwise the curve limits the options to search anyway.
            result &= ((x).equals(point.getXCoordinate()))
                    & ((y).equals(point.getYCoordinate()));

        }
        return result;
    }
    /**
     * True if this point satisfies the curve equation y^2 = x^3 + a*x + b.
     */
    private boolean isOnCurve() {
        try {
            // The identity counts as lying on every curve.
            if(isPointAtInfinity()) return true;
            FieldElement a = curve.getA();
            FieldElement b= curve.getB();
            FieldElement elementY = y;
            FieldElement elementX = x;
            FieldElement yy = elementY.multiply(elementY);
            // Right-hand side of y^2 = x^3 + a*x + b.
            FieldElement rhs = (elementX.exponentiate(BigInteger.valueOf(3)))
                                             .add(elementX.multiply(a).add(b));
            if(yy.equals(rhs)) return true;
        } catch(Exception ignore) {
            // any arithmetic failure means the point is not valid
        }
        return false;
    }
	/**
	 *  Converts this point to a string representation. The string
	 *  is formatted so that it looks like a point in R^2, for readability,
	 *  even for elliptic curve points.
	 */
	public String toString() {
		// Only the identity has null coordinates.
		if(x== null) {
			return "( 0 )";
		} else {
			return "(" + x.getBigInteger().toString(16) + "," + y.getBigInteger().toString(16) + ")";
		}
	}
    /**
     * Returns the ASN1Object representation of this object.
     * Uncompressed form is used.
     */
    public ASN1Object toASN1Object() {
        byte[] prefix = new byte[1];
        byte[] byteArray;
        if (isPointAtInfinity()) {
            // The identity is encoded as one zero byte, which the factory decodes back to
            // infinity.
            byteArray = new byte[1];
            return new OCTET_STRING(byteArray);
        } else {
            // Same width rule as the factory decoder, so encode and decode agree on the layout.
            int fieldLength = (field.getNumberOfElements().bitLength() + 7) / 8;		
            byte[] xBytes = x.getBigInteger().toByteArray();
            byte[] yBytes = y.getBigInteger().toByteArray();
            prefix[0] = 4;
            byteArray = new byte[fieldLength * 2 + 1];
            // Each coordinate is right-aligned in its fixed-width slot, and unused leading bytes
            // stay zero. Example: with width 32, a 31-byte x lands at offsets 2..32.
            System.arraycopy(yBytes, 0, byteArray, fieldLength * 2 + 1 - yBytes.length, yBytes.length);
            System.arraycopy(xBytes, 0, byteArray, fieldLength + 1 - xBytes.length, xBytes.length);
            // The prefix slot is disjoint from both coordinate slots, so the order of these copies
            // does not matter.
            System.arraycopy(prefix, 0, byteArray, 0, 1);
            return new OCTET_STRING(byteArray);
        }
    }

}
