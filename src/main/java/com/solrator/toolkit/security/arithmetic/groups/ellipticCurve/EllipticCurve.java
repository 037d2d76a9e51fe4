package com.solrator.toolkit.security.arithmetic.groups.ellipticCurve;

import com.solrator.toolkit.security.arithmetic.fields.Field;
import com.solrator.toolkit.security.arithmetic.fields.FieldElement;
import com.solrator.toolkit.security.arithmetic.fields.FieldElementFactory;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 *  Implementation of the notion of an elliptic curve
 *  over a finite field. This implementation works for
 *  both GF(p) and GF(2^m).
 *  <p>
 *  Note that this class implements extremely low-level
 *  cryptographic functions. There are no protections
 *  built into any of them against timing attacks or
 *  any other smart card attack. Use with extreme care.
 */
public class EllipticCurve {
    /**
     * These fields are package-visible, and PolynomeECPoint reads coefficientA and field directly.
     */
    FieldElement coefficientA;
    FieldElement coefficientB;
    BigInteger seed;
    Field field;


    /**
     * Constructs the curve from the ASN.1 representation and field on which it is
     * defined. Note that the field should already be defined prior to this construction,
     * and the ASN1Object is checked against this field.
     */
    public EllipticCurve(ASN1Object ourEC, Field field) throws IllegalArgumentException {
        FieldElement elementA;
        FieldElement elementB;
        this.field = field;
        // Expected layout: SEQUENCE { a, b, optional seed BIT STRING }, with a and b decoded
        // against the given field.
        if (!ourEC.getAsnType().equals(ASN.SEQUENCE)) {
            throw new IllegalArgumentException("ASN1Object is of wrong form.");
        } else {
            SEQUENCE theSequence = (SEQUENCE) ourEC;
            ASN1Object asn1A = theSequence.getComponentAt(0);
            ASN1Object asn1B = theSequence.getComponentAt(1);
            try {
                elementA = FieldElementFactory.getInstance(asn1A, field);
                elementB = FieldElementFactory.getInstance(asn1B, field);
            } catch (CodingException ouch) {
                // Decoding failures surface as IllegalArgumentException, keeping the constructor's
                // declared exception.
                throw new IllegalArgumentException("Problems in retrieving the field element. "+ouch.getMessage());
            }

            // The seed is read only when there are exactly three components. Otherwise it is null.
            if (theSequence.countComponents() == 3) {
                ASN1Object seedBitString = theSequence.getComponentAt(2);
                if (!seedBitString.getAsnType().equals(ASN.BIT_STRING)) {
                    throw new IllegalArgumentException("ASN1Object is of wrong form.");
                } else {
                    byte[] seedBytes = (byte[]) ((BIT_STRING) seedBitString).getValue();
                    // The bit-string bytes are read as an unsigned big-endian integer.
                    seed = new BigInteger(1, seedBytes);
                }
            } else {
                seed = null;
            }
        }
        coefficientA = elementA;
        coefficientB = elementB;
    }

    /**
     *  Constructs a curve with the given coefficients a and b.
     */
    public EllipticCurve(FieldElement a, FieldElement b, BigInteger seed) {
        this.coefficientA = a;
        this.coefficientB = b;
        this.seed = seed;
        // The curve's field is taken from a.
        this.field = a.getField();
    }

    /**
     *  Returns the ASN1Object representation of this object.
     */
    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(coefficientA.toASN1Object());
        seq.addComponent(coefficientB.toASN1Object());
        // A null seed is simply left out, which the parsing constructor reads back as null.
        if (seed != null) {
            byte[] seedBytes = seed.toByteArray();
            if (seed.signum() > 0 && seedBytes.length > 1 && seedBytes[0] == 0) {
                byte[] trimmed = new byte[seedBytes.length - 1];
                System.arraycopy(seedBytes, 1, trimmed, 0, trimmed.length);
                seedBytes = trimmed;
            }
            seq.addComponent(new BIT_STRING(seedBytes));
        }
        return seq;
    }

    /**
     *  The coefficient A on this curve.
     */
    public FieldElement getA() {
        return coefficientA;
    }

    /**
     *  The coefficient B on this curve.
     */
    public FieldElement getB() {
        return coefficientB;
    }

    /**
     *  The field on which this curve is defined.
     */
    public Field getField() {
        return field;
    }

    /**
     *  The BigInteger seed interpreted out of the bit string
     *  that comprises the seed for this elliptic curve.
     */
    public BigInteger getSeed() {
        return seed;
    }

    /**
     *  Returns the point at infinity for this curve, the additive identity.
     */
    public ECPoint getPointOfInfinity() {
        // The identity type (GF(p) or polynomial) follows this curve's field.
        return ECPointFactory.getInstance(this);
    }

    /**
     *  Returns this curve expressed as a string, listing the
     *  coefficients, the field and the seed. Numbers are in
     *  hex representation.
     */
    public String toString() {
        String printable = "(a is " + coefficientA.getBigInteger().toString(16) + "\n";
        printable += " b is " + coefficientB.getBigInteger().toString(16) + "\n";
        printable += " field is a " + field.toString()+"\n";
        if (seed == null) {
            printable += " seed is empty\n";
        } else {
            printable += " seed is " + seed.toString(16) + ")\n";
        }
        return printable;
    }

    /**
     *  Checks if the elliptic curve is the same as this one up to equivalence
     */
    public boolean equals(Object o ) {
    	// The seed is ignored: curves that differ only in seed compare equal.
    	if(o == null) return false;
    	if(! (o instanceof EllipticCurve)) return false;
    	EllipticCurve other= (EllipticCurve) o;
    	if(!field.equals(other.field)) return false;
    	return coefficientA.equals(other.coefficientA) && coefficientB.equals(other.coefficientB);
    }

    /**
     *  Hash code consistent with equals; the seed is ignored.
     */
    public int hashCode() {
        return 31 * coefficientA.getBigInteger().hashCode() + coefficientB.getBigInteger().hashCode();
    }
}
