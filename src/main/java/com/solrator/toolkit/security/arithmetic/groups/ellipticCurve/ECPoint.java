package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.FieldElement;

import iaik.asn1.ASN1Object;

import java.math.BigInteger;

public abstract class ECPoint {
    /**
     *  Constructs and returns the new point Q that is the result
     *  of adding the given point P to this one. This method adds
     *  the points. It does not add in place.
     */
    public abstract ECPoint add(ECPoint point);
    /**
     *  Returns the result of doubling this point, that is 2*P.
     */
    public abstract ECPoint doublePoint();
    /**
     *  Performs a multiplication method on this point.
     */
    public ECPoint multiply(BigInteger integer ) throws IllegalArgumentException {
        // Negative multipliers are rejected before any arithmetic, so the bit scan below only ever
        // sees a non-negative value.
        if (integer.compareTo(ZERO) < 0) {
            throw new IllegalArgumentException("Given integer must not be negative.");
        } else {
            // Any multiple of the point at infinity is the point at infinity itself.
            if(isPointAtInfinity()) return this;
            // Zero times a point gives a fresh identity of the matching subclass.
            if (integer.compareTo(ZERO) == 0) return ECPointFactory.getInstance(getCurve());
            if (integer.compareTo(ONE) == 0) return this;
            int bitLength = integer.bitLength();
            int firstBitOfInterest = -1;
            // The loop starts one position above the top bit, so for multipliers of 2 or more it
            // stops at bit bitLength-1. Bit 0 is never examined here.
            for (int alpha = bitLength; alpha > 0; alpha--) {
                if (integer.testBit(alpha)) {
                    firstBitOfInterest = alpha;
                    break;
                }
            } 
            // Left-to-right double-and-add: start at P for the top bit, then for each lower bit
            // double and add P when the bit is set. Example: 5 = 101b gives P, then 2P, then 4P+P
            // = 5P.
            ECPoint result = this;
            ECPoint basePoint= this;
            for(int alpha = firstBitOfInterest - 1; alpha > -1 ; alpha--) {
                result= result.doublePoint();
                if(integer.testBit(alpha)) result = result.add(basePoint);
            }
            return result;
        }
    }
    public abstract boolean isPointAtInfinity();
    public abstract EllipticCurve getCurve();
    public abstract FieldElement getXCoordinate();
    public abstract FieldElement getYCoordinate();
    public abstract boolean equals(Object other);
    public abstract String toString();
    public abstract ASN1Object toASN1Object();

    static BigInteger ZERO = BigInteger.valueOf(0);
    static BigInteger ONE = BigInteger.valueOf(1);
}
