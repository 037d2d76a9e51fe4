package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.EllipticCurve;
import java.util.Arrays;

/**
 * EllipticCurve that keeps its own a, b and seed. getA, getB and equals all use these fields.
 */
class EcCurveImpl
    extends EllipticCurve
{

    // Private instance data ////////////////////////////////////////////////////////////////
    
    private final BigInteger a;
    private final BigInteger b;
    private final byte[] seed;

    // Internal methods ////////////////////////////////////////////////////////////////
    
    // Validates that the coefficients a and b are valid for this field.  For
    // prime fields, a and b must be >= zero and less than the prime.  For
    // binary fields, their bit lengths must not exceed the field size.
    private static void checkCoefficient(final ECField field, final BigInteger val, String which) {
        if (val == null) {
            throw new NullPointerException(which + " is null");
        }
        if (field instanceof ECFieldFp) {
            // compareTo must return 1, so the value must be strictly below p. With p = 23, 22
            // passes and 23 is rejected.
            if (((ECFieldFp)field).getP().compareTo(val) != 1) {
                throw new IllegalArgumentException(which + " is too large");
            }
            if (val.signum() == -1) {
                throw new IllegalArgumentException(which + " is negative");
            }
        } else if (field instanceof ECFieldF2m) {
            final int m = ((ECFieldF2m)field).getM();
            // With m = 163, any value below 2^163 passes.
            if (val.bitLength() > m) {
                throw new IllegalArgumentException(which + " is too large");
            }
        }
    }
    
    
    // Constructors /////////////////////////////////////////////////////////////////////////
    
    EcCurveImpl(final ECField field, final BigInteger a, final BigInteger b) {
        this(field, a, b, null);
    }
    
    
    /**
     * Both coefficients are checked before they are stored. A null coefficient throws
     * NullPointerException naming which one.
     */
    EcCurveImpl(final ECField field, final BigInteger a, final BigInteger b, byte[] seed) {
        super(field, BigInteger.ONE, BigInteger.ONE, seed);
        
        checkCoefficient(field, a, "first coefficient");
        checkCoefficient(field, b, "second coefficient");
        
        this.a = a;
        this.b = b;
        // The seed is cloned, so later changes to the caller's array do not alter this curve.
        this.seed = (seed == null ? null : seed.clone());
    }
    
    
    // Information methods //////////////////////////////////////////////////////////////////
    
    /**
     * Get the first coefficient (a) of the elliptic curve.
     * @return a BigInteger representing the first coefficient (a) of the 
     *          elliptic curve
     */
    @Override
    public BigInteger getA() {
        return a;        
    }
    
    
    /**
     * Get the second coefficient (b) of the elliptic curve.
     * @return a BigInteger representing the second coefficient (b) of the 
     *          elliptic curve
     */
    @Override
    public BigInteger getB() {
        return b;
    }
    

    // Object overrides /////////////////////////////////////////////////////////////////////
    
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj) {
            return true;
        }
        // Matches any EllipticCurve with an equal field, a, b and seed. The seed is compared by
        // content, and two null seeds count as equal.
        if (obj instanceof EllipticCurve) {
            final EllipticCurve curve = (EllipticCurve)obj;
            if (getField().equals(curve.getField()) &&
                a.equals(curve.getA()) && b.equals(curve.getB()) &&
                Arrays.equals(seed, curve.getSeed()))
                    return true;
        }
        return false;
    }

    
    @Override
    public int hashCode()
    {
        return (getField().hashCode() << 6 +
                (a.hashCode() << 4) + (b.hashCode() << 2) +
                (seed == null ? 0 : seed.length));
    }
    
    
}
