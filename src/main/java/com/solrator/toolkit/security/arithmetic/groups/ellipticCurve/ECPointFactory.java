package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldElement;
import com.solrator.toolkit.security.arithmetic.fields.FieldElementFactory;
import com.solrator.toolkit.security.arithmetic.fields.GFp;
import com.solrator.toolkit.security.arithmetic.fields.Polynomial;
import com.solrator.toolkit.security.arithmetic.fields.PolynomialField;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;

/**
 *  Creates <code>ECPoint</code> instances matching the field of the given curve,
 *  either GF(p) or polynomial based.
 */
public class ECPointFactory {
    /**
     * Instantiates a point on the given curve with the given coordinates.
     *
     * @param x the x-coordinate of the point
     * @param y the y-coordinate of the point
     * @param curve the given curve on which this point is.
     * @throws IllegalArgumentException if the given values are not valid for this curve, or if they are of non-supported type
     */
    public static ECPoint getInstance(FieldElement x, FieldElement y, EllipticCurve curve) throws IllegalArgumentException {
        // GF(p) points are checked against the curve by the ECPointGFp constructor. Binary points
        // are checked here because the PolynomeECPoint constructor does no curve check.
        if (curve.getField() instanceof GFp) {
            return new ECPointGFp(x, y, curve);
        } else if (curve.getField() instanceof PolynomialField) {
            // Both coordinates must be Polynomial instances, or these casts throw
            // ClassCastException.
            Polynomial polyX = (Polynomial) x;
            Polynomial polyY = (Polynomial) y;
            if (!isOnBinaryCurve(polyX, polyY, curve)) {
                throw new IllegalArgumentException("Fatal Error. This is not a valid point on this curve.");
            }
            return new PolynomeECPoint(polyX, polyY, curve);
        } else {
            throw new IllegalArgumentException("unknown Field implementation");
        }
    }

    /**
     * True if the coordinates satisfy the curve equation y^2 + x*y = x^3 + a*x^2 + b.
     */
    private static boolean isOnBinaryCurve(FieldElement x, FieldElement y, EllipticCurve curve) {
        try {
            // Binary curve equation: y^2 + x*y on the left, x^3 + a*x^2 + b on the right.
            FieldElement lhs = y.multiply(y).add(x.multiply(y));
            FieldElement xx = x.multiply(x);
            FieldElement rhs = xx.multiply(x).add(curve.getA().multiply(xx)).add(curve.getB());
            return lhs.equals(rhs);
        } catch (Exception ignore) {
            // any arithmetic failure means the point is not valid
        }
        // Reached when the sides differ or when any arithmetic step threw.
        return false;
    }

    /**
     *  Constructs the additive identity for the group of points on this curve.
     */
    public static ECPoint getInstance(EllipticCurve curve) {
        if (curve.getField() instanceof GFp) {
            return new ECPointGFp(curve);
        } else if (curve.getField() instanceof PolynomialField) {
            return new PolynomeECPoint(curve);
        } else {
            throw new IllegalArgumentException("unknown Field implementation");
        }
    }


    /**
     * Construct a point out of the ASN.1 representation, given the elliptic curve
     * which is the same as the one the point belongs to.
     */
    public static ECPoint getInstance(ASN1Object ourECPoint, EllipticCurve curve) throws CodingException, IllegalArgumentException {
        FieldElement elementY;
        FieldElement elementX;
        Field field = curve.getField();
        byte[] byteArray = (byte[]) ((OCTET_STRING) ourECPoint).getValue();

        // A single zero byte encodes the point at infinity, as written by both toASN1Object
        // methods.
        if (byteArray.length == 1 && byteArray[0] == 0) {
            return ECPointFactory.getInstance(curve);
        } else {
            // repr ::= 04 || x || y; x ::= fieldSize; y ::= fieldSize
            byte[] prefix = new byte[1];
            // Coordinate width is ceil(bitLength(number of field elements) / 8). Example: a
            // 256-bit prime gives 32 bytes, so the whole encoding must be 65 bytes.
            byte[] coordinate = new byte[(curve.getField().getNumberOfElements().bitLength() + 7) / 8];
            // Only the 1 + 2*width layout is accepted. A compressed encoding (1 + width) fails
            // here.
            if (byteArray.length != 2 * coordinate.length + 1) {
                throw new IllegalArgumentException("Bad ASN1Object or the element is of non-supported compressed form.");
            } else {
                System.arraycopy(byteArray, 0, prefix, 0, 1);
                System.arraycopy(byteArray, 1, coordinate, 0, coordinate.length);
                elementX = FieldElementFactory.getInstance(coordinate, curve.getField());
                // A new array is used so the bytes already handed over for x are not overwritten
                // by y.
                coordinate = new byte[coordinate.length];
                System.arraycopy(byteArray, 1 + coordinate.length, coordinate, 0, coordinate.length);
                // Prefix 4 is uncompressed, and 6 and 7 are the hybrid forms. For all three, y is
                // read directly from the bytes.
                switch (prefix[0]) {
                case 4:
                case 6:
                case 7:
                    elementY = FieldElementFactory.getInstance(coordinate, field);
                    return ECPointFactory.getInstance(elementX, elementY, curve);
                }
                // Any other prefix byte is rejected.
                throw new IllegalArgumentException("unknown EC point format, possibly compressed");
            }
        }
    }
}
