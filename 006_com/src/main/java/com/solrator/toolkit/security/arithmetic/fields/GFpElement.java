package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * An element of GF(p), always held reduced into [0, p).
 */
public class GFpElement implements FieldElement {

    // An element of the prime field GF(p). Since we're working with mod p,
    // BigIntegers are used for p and the number 'value'.

    /** This value < 'modulus' */
    private BigInteger value;

    /** Any GF(p) is cyclic group mod modulus, e.g. GF(p) = ZZ mod modulus */
    private BigInteger modulus;

    private GFp field;

    static BigInteger zero = BigInteger.valueOf(0);

    static BigInteger one = BigInteger.valueOf(1);

    public GFpElement(BigInteger number, Field field) throws IllegalArgumentException {
        if (field instanceof GFp) {
            this.field = (GFp) field;
        }
        else {
            throw new IllegalArgumentException("The given field is not of the right type.");
        }

        // The modulus is read from the field once, at construction.
        this.modulus = this.field.getNumberOfElements();

        // reduce mod 'modulus' to get a value < 'modulus'
        BigInteger tempNum = number.mod(modulus);

        // Just to be sure, see if tempNum is positive, if not add 'modulus' to it
        if ((tempNum.compareTo(zero)) == -1) {
            tempNum = tempNum.add(modulus);
        }

        // Example with modulus 7: 10 reduces to 3 and -3 to 4. A modulus that is not positive
        // makes mod throw ArithmeticException.
        this.value = tempNum;
    }

    public Field getField() {
        return field;
    }

    /** Returns the actual value of this GFpElement. */
    public BigInteger getBigInteger() {
        return value;
    }

    /**
     * In the GF(p) group this method returns [(this + elem) mod modulus].
     * The result is returned by a newly created element of this group.
     */
    public FieldElement add(FieldElement elem) throws IllegalArgumentException {
        Field containerCurrent;
        Field containerAdd = null;

        /* Can't add cross field too, e.g. GF(p1) and GF(p2) -
        'elem' has to be member of GF(p) group this GFpElement also is in */
        containerCurrent = field;
        containerAdd = elem.getField();

        // Fields compare by prime only, so elements from two GFp instances with the same prime may
        // be combined.
        if (containerCurrent.equals(containerAdd)) {
            BigInteger num = elem.getBigInteger();
            BigInteger currentAdd = this.value.add(num);
            // The sum is at most 2p-2 and is reduced by the constructor. Example with p = 7: 5 + 4
            // = 9 gives 2.
            return (new GFpElement(currentAdd, this.field));
        }
        else {
            throw new IllegalArgumentException("Can't add elements if they are not in the same field.");
        }
    }

    /**
     * In the GF(p) group this method returns [(this - elem) mod modulus].
     * The result is returned by a newly created element of this group.
     */
    public FieldElement subtract(FieldElement elem) throws IllegalArgumentException {
        Field containerCurrent = null;
        Field containerAdd = null;

        /* Can't subtract cross field too, e.g. GF(p1) and GF(p2) -
        'elem' has to be member of GF(p) group this GFpElement also is in */
        containerCurrent = field;
        containerAdd = elem.getField();

        if (containerCurrent.equals(containerAdd)) {
            BigInteger num = elem.getBigInteger();
            BigInteger currentValue = this.value.subtract(num);
            // The difference may be negative, and the constructor brings it back into range.
            // Example with p = 7: 2 - 5 = -3 gives 4.
            return (new GFpElement(currentValue, this.field));
        }
        else {
            throw new IllegalArgumentException("Can't substract elements as they are not in the same field.");
        }
    }

    /** Returns the multiplikative inverse of the current GFpElement's value */
    public FieldElement multiplicativeInverse() throws ArithmeticException {
        // Zero has no inverse. modInverse also throws ArithmeticException when value shares a
        // factor with a modulus that is not prime.
        if (!this.value.equals(zero)) {
            // BigInteger's modInverse returns a result between [0...p-1]
            BigInteger result = value.modInverse(modulus);
            return (new GFpElement(result, this.field));
        }
        else {
            throw new ArithmeticException("Can't compute an multiplicative inverse for zero.");
        }
    }

    /**
     * In the GF(p) group this method returns [(this * elem) mod modulus].
     * The result is returned by a newly created element of this group.
     *
     * @return an element containing the product.
     */
    public FieldElement multiply(FieldElement elem) throws IllegalArgumentException {
        Field containerCurrent = null;
        Field containerEmul = null;

        /* Can't multiplicate cross field too, e.g. GF(p1) and GF(p2) -
        'elem' has to be member of GF(p) group this GFpElement also is in */
        containerCurrent = field;
        containerEmul = elem.getField();

        if (containerCurrent.equals(containerEmul)) {
            BigInteger num = elem.getBigInteger();
            // After all this tests we finally do the simple multiplication.
            BigInteger currentValue = this.value.multiply(num);
            // The product is below p^2 and is reduced by the constructor. Example with p = 7: 5 *
            // 6 = 30 gives 2.
            return (new GFpElement(currentValue, this.field));
        }
        else {
            throw new IllegalArgumentException("Can't multiply elements as they are not in the same field.");
        }
    }

    /** Returns the result of raising the current value to the power 'power' */
    public FieldElement exponentiate(BigInteger power) {
        // Returns value^power (mod modulus)
        BigInteger result = this.value.modPow(power, this.modulus);
        // A negative power goes through the inverse and throws ArithmeticException if value has
        // none.
        return (new GFpElement(result, this.field));
    }

    /**
     * Returns this GFpElement as an ASN object.
     */
    public ASN1Object toASN1Object() {
        /* The BigInteger's coding may add an extra 0 byte in the beginning
        because of the sign bit.  Since the numbers are positive, we don't
        want this extra 0 byte included in our OCTET_STRING.  So test if this
        byte has been added and remove it if it has been by returning a copy
        of the array without first byte.*/
        byte[] rawSequence = this.value.toByteArray();
        // value is never negative, so a leading 0 can only be a sign byte. Example: 200 encodes as
        // 00 C8 and is written as C8. Zero encodes as a single 0 and becomes an empty array, which
        // createElement reads back as zero.
        if (rawSequence[0] == 0) {
            byte[] temp = new byte[rawSequence.length - 1];
            System.arraycopy(rawSequence, 1, temp, 0, temp.length);
            rawSequence = temp;
        }
        // The output is minimal unsigned big-endian, not padded to the field's byte length.
        return (new OCTET_STRING(rawSequence));
    }

    /**
     * Compares the given object for equality with this GFpElement.
     *
     * @param o The object to be compared with this GFpElement.
     * @return <code>true</code> iff the given object is a
     *         GFpElement representing the same Integer (mod p)
     */
    public boolean equals(Object o) {
        GFpElement element;
        if (o instanceof GFpElement) {
            element = (GFpElement) o;
        }
        else {
            return false;
        }

        // The fields are checked first, so equal values in different primes are not equal.
        if (!element.getField().equals(this.field)) {
            return false;
        }

        // Check if both elements have the same value
        BigInteger bigInteger = element.getBigInteger();

        // Both values are already reduced, so comparing them gives equality mod p.
        if (this.value.compareTo(bigInteger) == 0) {
            return true;
        }
        else {
            return false;
        }

    }

    /**
     * Returns a human readable string representation of this GFpElement.
     *
     * @return a human readable string representation of this GFpElement.
     */
    public String toString() {
        String result = "Number is: " + value.toString(16) + "\n";
        result += "Field is: " + field.toString();
        return result;
    }

}
