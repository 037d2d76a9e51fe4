package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.exceptions.UnsupportedECDomainException;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.ECField;
import java.security.spec.ECFieldF2m;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * EC arithmetic for a supported EC domain, selected by the type and size of
 * the domain's finite field.
 * 
 * @see EcParameterFactory
 */
abstract class EcArithmetic {

    
    /**
     * Domain this arithmetic was built for; set once in the constructor and compared by create to
     * decide whether an existing instance can be reused.
     */
    private ECParameterSpec spec;
    

    EcArithmetic(ECParameterSpec domain) {
        spec = domain;
    }
    

    /**
     * Returns the given instance if it already operates on the given domain,
     * otherwise creates an arithmetic suited to the domain's field.
     */
    static EcArithmetic create(ECParameterSpec domain, EcArithmetic instance) throws InvalidAlgorithmParameterException {
    
        // A matching instance is returned as is, without running checkDomain again, so repeated
        // key initialisations on one domain keep the same arithmetic object.
        if (instance != null && EcParameterFactory.isSameDomain(domain, instance.spec)) {
            return instance;
        }
    
        // Unsupported domains fail here with InvalidAlgorithmParameterException, before any
        // field-specific arithmetic is chosen.
        checkDomain(domain);
    
        ECField field = domain.getCurve().getField();
    
        if (field instanceof ECFieldFp) {
    
            // Prime fields are dispatched on their bit size alone; any size without its own case
            // falls through to CurveContextE below.
            switch (field.getFieldSize()) {
                case 160:
                    return new GenericJacobianCurve(domain);
                case 192:
                    return new P384JacobianCurve(domain);
                case 224:
                    return new P224JacobianCurve(domain);
                case 256:
                    return new CurveContextA(domain);
                case 320:
                    return new CurveContextB(domain);
                case 384:
                    return new CurveContextC(domain);
                case 512:
                    return new CurveContextD(domain);
                case 521:
                    // A 521-bit field gets CurveContextF only when its prime is exactly
                    // P521_PRIME; any other 521-bit prime leaves the switch and takes
                    // CurveContextE.
                    if (EcParameterFactory.P521_PRIME.equals(((ECFieldFp) field).getP())) {
                        return new CurveContextF(domain);
                    }
            }
    
            return new CurveContextE(domain);
    
        } else if (field instanceof ECFieldF2m) {
    
            return new BinaryECPointMath(domain);
    
        } else {
            // Unlike checkPoint, an unknown field type here raises an unchecked RuntimeException.
            throw new RuntimeException("Unsupported elliptic curve field type: " + field.getClass());
        }
    }
    

    abstract ECPoint multiply(BigInteger scalar, ECPoint P);
    

    abstract ECPoint add(ECPoint P, ECPoint Q);
    

    /**
     * ECDSA verification in this package calls this as [a]P + [b]Q in one step, with u1, G, u2 and
     * the public point.
     */
    abstract ECPoint multiplyAdd(BigInteger a, ECPoint P, BigInteger b, ECPoint Q);
    

    final ECParameterSpec getSpec() {
        return spec;
    }
    

    abstract FieldElement one();
    

    abstract FieldElement fromBigInteger(BigInteger value);
    

    abstract FieldElement copyOf(FieldElement element);
    

    /**
     * Recodes the value into signed digits in the range [-16, 15], one per bit
     * position; the value is consumed in the process.
     */
    static byte[] toNaf(UnsignedBigInteger value) {
    
        // One slot more than the bit length, since a negative digit adds to the value and can
        // carry into one extra position. Example: 23 (5 bits) recodes to digit -9 at position 0
        // and 1 at position 5, as -9 + 32 = 23.
        byte[] naf = new byte[value.bitLength() + 1];
    
        int i = 0;
    
    
        while (!value.isZero()) {
            if (value.isOdd()) {
                // The low five bits of an odd value give an odd digit; values 17 to 31 map to
                // -15..-1, so every digit is odd and within [-15, 15].
                int digit = value.words[0] & 0x1f;
                if (digit >= 0x10) {
                    digit -= 0x20;
                }
    
                naf[i] = (byte) digit;
    
                // Removing the digit clears the low five bits, so the next four positions are
                // always zero digits. A positive digit matches the low bits and never borrows; a
                // negative one adds and may carry.
                value.subtract(digit);
            }
    
            // Each pass moves one bit position, whether or not a digit was written; positions
            // without a digit keep the array's default 0.
            value.halve();
    
            i += 1;
        }
    
    
        return naf;
    }
    

    /**
     * Ensure a domain is supported.
     * 
     * @param domain
     *            The EC domain being tested.
     * @exception InvalidAlgorithmParameterException
     *                Thrown if the domain could not be resolved.
     */
    static void checkDomain(ECParameterSpec domain) throws InvalidAlgorithmParameterException {
    
        try {
            // The resolved named domain is discarded; only whether resolution throws matters.
            EcParameterFactory.getNamedInstance(domain);
        } catch (UnsupportedECDomainException e) {
    
            throw new InvalidAlgorithmParameterException("The EC domain parameters are not supported; refer to the" + " class documentation of EcParameterFactory" + " for a list of the supported EC domains", e);
        }
    }
    

    /**
     * Ensure a point is a member of this context's elliptic curve.
     */
    void validatePublicPoint(ECPoint P, boolean checkCofactor) throws InvalidKeyException {
    
    
        // Reports the failure as InvalidKeyException for callers that are validating a key.
        try {
            checkPoint(P, checkCofactor);
        } catch (InvalidAlgorithmParameterException e) {
    
            throw new InvalidKeyException("The public point P is not valid", e);
        }
    }
    

    /**
     * Ensure a point is a member of this context's elliptic curve.
     * 
     * @param P
     *            The public point to be validated.
     * @param checkCofactor
     *            Setting this to false means that an exception will be thrown
     *            when the point is from an EC domain with a cofactor other than
     *            one.
     * @exception InvalidAlgorithmParameterException
     *                Thrown if the point could not be determined to have the
     *                characteristics required for a public point in an ECDSA or
     *                ECDH operation.
     */
    private void checkPoint(ECPoint P, boolean checkCofactor) throws InvalidAlgorithmParameterException {
    
        // check the point is not the point at infinity
    
        if (ECPoint.POINT_INFINITY.equals(P)) {
            throw new InvalidAlgorithmParameterException("The point representation the point at infinity");
        }
    
    
        // Coordinates are read only after the infinity test, because ECPoint.POINT_INFINITY has
        // null affine coordinates and the checks below would fail with a NullPointerException.
        ECParameterSpec domain = getSpec();
        EllipticCurve curve = domain.getCurve();
        ECField field = curve.getField();
    
        if (field instanceof ECFieldFp) {
    
            BigInteger p = ((ECFieldFp) field).getP();
    
            // check the x-coordinate of the point is on the interval [0, p -
            // 1]
    
            BigInteger xP = P.getAffineX();
    
            // Coordinates must already be reduced residues; an x equal to p or negative is
            // rejected rather than reduced, even if the reduced value would lie on the curve.
            if (xP.compareTo(BigInteger.ZERO) < 0 || xP.compareTo(p) >= 0) {
                throw new InvalidAlgorithmParameterException(//
                        "The x-coordinate of the point xP must be on the interval [0, p - 1];" + //
                                " xP = 0x" + xP.toString(16) + ", p = 0x" + p.toString(16));
            }
    
            // check the y-coordinate of the point is on the interval [0, p -
            // 1]
    
            BigInteger yP = P.getAffineY();
    
            if (yP.compareTo(BigInteger.ZERO) < 0 || yP.compareTo(p) >= 0) {
                throw new InvalidAlgorithmParameterException(//
                        "The y-coordinate of the point yP must be on the interval [0, p - 1];" + //
                                " yP = 0x" + yP.toString(16) + ", p = 0x" + p.toString(16));
            }
    
            // check the point lies on the curve
    
            FieldElement l = fromBigInteger(xP), r = one();
    
            // l = (xP)^2
            l.square(r);
    
            // r = (xP)^3
            r.multiply(l, r);
    
            FieldElement a = fromBigInteger(curve.getA());
    
            // l = a(xP)
            a.multiply(l, l);
    
            // r = (xP)^3 + a(xP)
            r.add(l);
    
            // l = b
            l.setValue(curve.getB());
    
            // r = (xP)^3 + a(xP) + b
            r.add(l);
    
            // a = yP
            a.setValue(yP);
    
            // a = (yP)^2
            a.square(a);
    
            // Compares yP^2 with xP^3 + a*xP + b, both computed in the field of p.
            if (!a.equals(r)) {
                throw new InvalidAlgorithmParameterException("The point is not on the elliptic curve it is " + "associated with; (yP)^2 != (xP)^3 + a*xP + b (mod p)");
            }
    
        } else if (field instanceof ECFieldF2m) {
    
            int m = ((ECFieldF2m) field).getM();
    
            // check the x-coordinate of the point is on the interval [0, 2^m
            // - 1]
    
            BigInteger xP = P.getAffineX();
    
            // On F2m a coordinate is a bit string of at most m bits; with m = 163 any value of 164
            // bits or more is rejected.
            if (xP.bitLength() > m) {
                throw new InvalidAlgorithmParameterException(//
                        "The x-coordinate of the point xP must be m bits in length, where m is the degree of the finite field F2m;" + //
                                " xP = 0x" + xP.toString(16) + ", m = " + m);
            }
    
            // check the y-coordinate of the point is on the interval [0, 2^m
            // - 1]
    
            BigInteger yP = P.getAffineY();
    
            if (yP.bitLength() > m) {
                throw new InvalidAlgorithmParameterException(//
                        "The y-coordinate of the point yP must be m bits in length, where m is the degree of the finite field F2m;" + //
                                " yP = 0x" + yP.toString(16) + ", m = " + m);
            }
    
            // check the point lies on the curve
    
            FieldElement l = fromBigInteger(xP), r = copyOf(l);
    
            // l = (xP)^2
            l.square(l);
    
            // r = (xP)^3
            r.multiply(l, r);
    
            // a = a
            FieldElement a = fromBigInteger(curve.getA());
    
            // l = a(xP)^2
            l.multiply(a, l);
    
            // r = (xP)^3 + a(xP)^2
            r.add(l);
    
            // l = b
            l.setValue(curve.getB());
    
            // r = (xP)^3 + a(xP)^2 + b
            r.add(l);
    
            // l = yP
            l.setValue(yP);
    
            // a = (yP)^2
            l.square(a);
    
            // l = xP*yP
            l.multiply(fromBigInteger(xP), l);
    
            // r = (xP)^3 + a(xP)^2 + b + xP*yP
            r.add(l);
    
            // In characteristic two, adding is its own inverse, so y^2 + x*y = x^3 + a*x^2 + b is
            // tested by comparing yP^2 with the right side plus xP*yP.
            if (!a.equals(r)) {
                throw new InvalidAlgorithmParameterException("The point is not on the elliptic curve it is" + " associated with; (yP)^2 + xP*yP != (xP)^3 + a(xP)^2 + b");
            }
    
        } else {
            throw new InvalidAlgorithmParameterException("Unrecognized field type '" + field.getClass().getName() + "', supported field types are ['" + ECFieldFp.class.getName() + "', '" + ECFieldF2m.class.getName() + "']");
        }
    
        // if the cofactor is not 1, it is invalid
    
        if (!checkCofactor && domain.getCofactor() != 1) {
            // The cofactor test runs only after the point passed the curve checks, and only when
            // checkCofactor is false: then any domain whose cofactor is not 1 is rejected. With
            // true, no cofactor test is made here.
            throw new InvalidAlgorithmParameterException("The point is invalid since it is from an EC domain with a cofactor" + " other than 1 and currently only EC domains that have a cofactor of 1 are supported" + "; the provided public key is from an EC domain with a cofactor of " + domain.getCofactor());
        }
    }
}
