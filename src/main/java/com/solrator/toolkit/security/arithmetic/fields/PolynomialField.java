package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.INTEGER;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;

/**
 * A finite field of 2^m elements uses a quotient ring of polynomials defined by the given trinomial or pentanomial. If x is an
 * element of the field, then the order of the field is 2^m or x^(2^m) = x.
 * 
 */
public class PolynomialField implements Field {

    /**
     * Power of the generator for this field.
     */
    int degree;
    /**
     * Generator polynomial defining the field, as a bit string.
     */
    BigInteger basis;
    long[] basisWords;
    int wordCount;
    int[] termExponents;

    static final BigInteger ONE = BigInteger.valueOf(1);
    static final BigInteger ZERO = BigInteger.valueOf(0);

    /**
     * @param generatorNumber
     *        The Binary Character String Generator Number Representation of the
     *        generator which defines the field.
     */
    public PolynomialField(BigInteger generatorNumber) {
        if (generatorNumber.compareTo(ZERO) <= 0)
            throw new IllegalArgumentException();
        basis = generatorNumber;
        degree = basis.bitLength() - 1;
        // The basis has m + 1 bits, so m / 64 + 1 words hold it; for example 3 words for m = 163.
        wordCount = (degree / 64) + 1;
        basisWords = new long[wordCount];
        BigInteger c = generatorNumber;
        int i = 0;
        while (c.bitLength() != 0) {
            basisWords[i++] = (c.longValue());
            c = c.shiftRight(64);
        }

        // set exponents of generator polynomial
        c = basis;
        // Exponents are stored in descending order, so x^163 + x^7 + x^6 + x^3 + 1 gives {163, 7,
        // 6, 3, 0}. Reduction reads [0] as m and [1] as the next term.
        termExponents = new int[basis.bitCount()];
        i = 0;
        do {
            termExponents[i] = c.bitLength() - 1;
            c = c.clearBit(termExponents[i]);
            i++;
        } while (c.bitLength() != 0);

    }

    public FieldElement getZeroElement() {
        return new Polynomial(ZERO, this);
    }

    public FieldElement getOneElement() {
        return new Polynomial(ONE, this);
    }

    public BigInteger getNumberOfElements() {
        return ONE.shiftLeft(degree);
    }

    public String getFieldType() {
        return "polynomial_field";
    }

    public BigInteger getBasis() {
        return basis;
    }

    public boolean equals(final Object o) {

        if (o == this)
            return true;
        if (o == null)
            return false;
        if (!(o instanceof PolynomialField))
            return false;

        final PolynomialField f = (PolynomialField) o;

        // Fields are equal exactly when their bases are equal.
        return basis.compareTo(f.basis) == 0;
    }

    public int hashCode() {
        return basis.hashCode();
    }

    public ASN1Object toASN1Object() throws IllegalStateException {
        // bitCount includes the top and constant terms, so 5 means a pentanomial and 3 a
        // trinomial.
        int ntermmid = basis.bitCount();
        BigInteger b1 = basis.clearBit(degree);
        ObjectID oid = null;
        ASN1Object basisVals = null;
        if (ntermmid == 5) {
            // middle term exponents in ascending order
            int[] nterms = { 0, 0, b1.bitLength() - 1 };
            b1 = b1.clearBit(nterms[2]);
            nterms[1] = b1.bitLength() - 1;
            b1 = b1.clearBit(nterms[1]);
            nterms[0] = b1.bitLength() - 1;

            oid = FieldFactory.PP_BASIS_OID;

            basisVals = new SEQUENCE();
            for (int i = -1; ++i < nterms.length;)
                ((SEQUENCE) basisVals).addComponent(new INTEGER(nterms[i]));

        } else if (ntermmid == 3) {
            oid = FieldFactory.TP_BASIS_OID;
            basisVals = new INTEGER(b1.bitLength() - 1);
        } else
            throw new IllegalStateException("basis is neither trinomial nor pentanomial");

        // Encoded as SEQUENCE { m, basis type, exponents }, then wrapped with the
        // characteristic-two field identifier.
        SEQUENCE fieldParams = new SEQUENCE();
        fieldParams.addComponent(new INTEGER(degree));
        fieldParams.addComponent(oid);
        fieldParams.addComponent(basisVals);

        SEQUENCE params = new SEQUENCE();
        params.addComponent(FieldFactory.CHARACTERISTIC_TWO_FIELD_OID);
        params.addComponent(fieldParams);
        return params;
    }

    public String toString() {
        return basis.toString(16);
    }

}
