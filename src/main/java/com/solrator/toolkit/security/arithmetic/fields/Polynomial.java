package com.solrator.toolkit.security.arithmetic.fields;

import iaik.asn1.ASN1Object;
import iaik.asn1.OCTET_STRING;

import java.math.BigInteger;

/**
 * Represents an element of F2m quotient polynomial ring given by a PolynomialField.
 * 
 */
public class Polynomial implements FieldElement {

    // Bit string of binary polynomial, General to Specific Bit Order.
    private PolynomialField field = null;
    /**
     * The least significant 64 bits sit in words[0], so bit i of the polynomial is bit i & 63 of
     * words[i >> 6].
     */
    private long[] words = null;

    /**
     * Shifted copies of this polynomial, used as work buffers for multiplication and reduction.
     */
    private long[][] shiftedCopies = null;
    /**
     * Work Buffer Size
     */
    private int wordCount = 0;
    /**
     * -1 => Value = 0.
     */
    private int degree = 0;

    // each index has a long 1 left shifted that index's number of bits
    private static final long[] powersOfTwo = { 0x0000000000000001L, 0x0000000000000002L, 0x0000000000000004L, 0x0000000000000008L, 0x0000000000000010L,
            0x0000000000000020L, 0x0000000000000040L, 0x0000000000000080L, 0x0000000000000100L, 0x0000000000000200L, 0x0000000000000400L,
            0x0000000000000800L, 0x0000000000001000L, 0x0000000000002000L, 0x0000000000004000L, 0x0000000000008000L, 0x0000000000010000L,
            0x0000000000020000L, 0x0000000000040000L, 0x0000000000080000L, 0x0000000000100000L, 0x0000000000200000L, 0x0000000000400000L,
            0x0000000000800000L, 0x0000000001000000L, 0x0000000002000000L, 0x0000000004000000L, 0x0000000008000000L, 0x0000000010000000L,
            0x0000000020000000L, 0x0000000040000000L, 0x0000000080000000L, 0x0000000100000000L, 0x0000000200000000L, 0x0000000400000000L,
            0x0000000800000000L, 0x0000001000000000L, 0x0000002000000000L, 0x0000004000000000L, 0x0000008000000000L, 0x0000010000000000L,
            0x0000020000000000L, 0x0000040000000000L, 0x0000080000000000L, 0x0000100000000000L, 0x0000200000000000L, 0x0000400000000000L,
            0x0000800000000000L, 0x0001000000000000L, 0x0002000000000000L, 0x0004000000000000L, 0x0008000000000000L, 0x0010000000000000L,
            0x0020000000000000L, 0x0040000000000000L, 0x0080000000000000L, 0x0100000000000000L, 0x0200000000000000L, 0x0400000000000000L,
            0x0800000000000000L, 0x1000000000000000L, 0x2000000000000000L, 0x4000000000000000L, 0x8000000000000000L };

    /** Local Extra Instantiations Reused For Computation. Must be in Same Field. */
    private Polynomial accumulator;
    /**
     * The private constructor leaves these four null, so such a work instance must not square
     * itself in place, be inverted or be raised to a power.
     */
    private Polynomial auxiliary;
    private Polynomial spare;
    private Polynomial scratch;

    /**
     * Instantiate a polynomial of the given field and value.
     * 
     * @param value
     *        The binary polynomial value; it is reduced modulo the field's basis.
     * @param field
     *        The underlying field which this polynomial is built in.
     */
    public Polynomial(BigInteger value, PolynomialField field) {

        // A negative value has no bit string form, so it is rejected before reduction.
        if (value.compareTo(BigInteger.ZERO) < 0)
            throw new IllegalArgumentException("negative value");
        this.field = field;
        // The field must be assigned first, because reduceModulo reads the basis from it.
        value = reduceModulo(value);

        // An unreduced product of two elements has degree at most 2m - 2, which fits in 2 *
        // field.wordCount words. The extra word takes shifted copies that spill one word past the
        // top.
        wordCount = 2 * field.wordCount + 1;
        words = new long[wordCount];
        shiftedCopies = new long[64][wordCount];
        // set degree
        degree = value.bitLength() - 1;

        // set word units
        int wordCounter = 0;
        // Filling stops at the top nonzero word; the words above it stay zero from allocation.
        while (value.compareTo(PolynomialField.ZERO) != 0) {
            words[wordCounter++] = value.longValue();
            value = value.shiftRight(64);
        }
        // now instantiate fields used in computation
        accumulator = new Polynomial(field);
        auxiliary = new Polynomial(field);
        spare = new Polynomial(field);
        scratch = new Polynomial(field);

    }

    /**
     * The value is copied, but the copy gets freshly allocated work values, so operations on it
     * never touch this one's buffers.
     */
    public Polynomial(Polynomial value) {
        this.field = value.field;

        words = new long[value.words.length];
        System.arraycopy(value.words, 0, words, 0, words.length);
        shiftedCopies = new long[value.shiftedCopies.length][value.shiftedCopies[0].length];
        this.wordCount = value.wordCount;
        this.degree = value.degree;
        // now instantiate fields used in computation
        accumulator = new Polynomial(field);
        auxiliary = new Polynomial(field);
        spare = new Polynomial(field);
        scratch = new Polynomial(field);

    }

    /**
     * Used To Instantiate The Internal Work Fields Of Other Polynomials.
     * 
     * @param field
     *        field
     */
    private Polynomial(PolynomialField field) {
        this.field = field;
        wordCount = 2 * field.wordCount + 1;
        words = new long[wordCount];
        words[0] = 0;
        degree = -1;

        shiftedCopies = new long[64][wordCount];
        accumulator = null;
        auxiliary = null;
        spare = null;
        scratch = null;
    }

    /**
     * Provided For Self Mutating Pool.
     * 
     * @param p
     *        Polynomial to copy.
     */
    public void copy(final Polynomial p) {
        // Both must belong to the same field so that wordCount matches. Words above p's degree are
        // copied too.
        System.arraycopy(p.words, 0, words, 0, wordCount);
        degree = p.degree;
    }

    public Field getField() {
        return field;
    }

    /**
     * @param addend
     * @return FieldElement This + Addend
     * @exception IllegalArgumentException
     *            field of addend is not This field.
     */
    public FieldElement add(FieldElement addend) throws IllegalArgumentException {
        Polynomial v = new Polynomial((Polynomial) addend);
        if (!v.field.equals(this.field))
            throw new IllegalArgumentException();
        v.setAdd(this);
        return v;
    }

    /**
     * Yields This + Addend. Only integer comparisons and operations are used.
     * 
     * @param addend
     *        Addend.
     */
    public void setAdd(Polynomial addend) {
        // Only words up to the addend's top word can change; a zero addend (degree -1) gives count
        // 0.
        int count = (addend.degree >> 6) + 1;
        while (--count >= 0)
            this.words[count] ^= addend.words[count];
        // Equal degrees cancel the top term, so the degree is searched again below it. For example
        // (x^3 + x) + (x^3 + 1) = x + 1 takes the degree from 3 to 1. A lower addend leaves the
        // degree as it is.
        if (addend.degree > this.degree)
            this.degree = addend.degree;
        else if (addend.degree == this.degree && addend.degree >= 0)
            recomputeDegree(addend.degree);
    }

    public FieldElement subtract(FieldElement subtrahend) throws IllegalArgumentException {
        return add(subtrahend);
    }

    public FieldElement multiply(FieldElement multiplier) throws IllegalArgumentException {
        Polynomial v = new Polynomial((Polynomial) multiplier);
        if (!v.field.equals(this.field))
            throw new IllegalArgumentException();
        v.setMultiply(this);
        return v;
    }

    /**
     * Yields The Product Of This And Multiplier.
     */
    public void setMultiply(Polynomial multiplier) {

        if (multiplier.degree < 0) // zero
        {
            int wz = words.length;
            while (--wz >= 0)
                words[wz] = 0;
            degree = -1;
            return;
        }
        // A multiplier of 1, or a zero this, leaves this unchanged.
        if (multiplier.degree == 0 || degree < 0) // unit
            return;

        if (degree == 0) // equal unit
        {
            copy(multiplier);
            return;
        }

        // Squaring needs a separate copy of the multiplier, because this.words is cleared before
        // the multiplier is read.
        if (multiplier == this) // square
        {
            // Allocated Poly Spare For This Purpose.
            spare.copy(multiplier);
            multiplier = spare;
        }

        // 1. Compute right shifts of multiplicand here.

        // Set Bottom Units Of The Higher Level Shifts First.
        int kwMCand = degree >> 6;
        // After step 1, shiftedCopies[k] holds this shifted left by k bits, for k in 0..63, across
        // words 0..(degree >> 6) + 1. The bits w >>> (64 - k) go into the word above; for k = 0
        // that shift has run down to 0.
        int kwMCand1 = kwMCand + 1;
        int kMCand;
        long wTmp = words[kwMCand];
        for (kMCand = 64; --kMCand >= 0;) {
            wTmp >>>= 1;
            shiftedCopies[kMCand][kwMCand1] = wTmp;
        }

        // Initialize
        wTmp = words[kwMCand];
        for (kMCand = -1; ++kMCand < 64;) {
            shiftedCopies[kMCand][kwMCand] = wTmp;
            wTmp <<= 1;
        }

        // Set Lower Lying Shifted Versions Of Multiplicand.
        while (--kwMCand >= 0) {
            kwMCand1--;

            // Set Newly Exposed Top Unit Of Lower Lying Shifts.
            wTmp = words[kwMCand];
            for (kMCand = 64; --kMCand >= 0;) {
                wTmp >>>= 1;
                // XOR merges into the word above, which already holds the higher word's w << k
                // bits; the two never overlap.
                shiftedCopies[kMCand][kwMCand1] ^= wTmp;
            }

            // Initialize Bottom Units Of Lower Lying Shifts.
            wTmp = words[kwMCand];
            for (kMCand = -1; ++kMCand < 64;) {
                shiftedCopies[kMCand][kwMCand] = wTmp;
                wTmp <<= 1;
            }
        }

        // 2. Compute Bit Shifted Versions of Multiplier By Summing Over Part of
        // Multiplicand.
        /** Highest Word Which Need Be Checked. */
        int kwProduct = degree >> 6;
        int wordCountReduced = kwProduct + 2;

        // The whole buffer is cleared, because the product can reach word 2 * field.wordCount.
        int wc = words.length;
        while (--wc >= 0)
            words[wc] = 0;
        // Work From High Order Bits.
        for (int kwMultiplier = multiplier.degree >> 6; kwMultiplier >= 0; kwMultiplier--) {
            long value = multiplier.words[kwMultiplier];
            kMCand = 63;
            // Bits are taken from bit 63 down. Shifting left until the sign bit is set finds the
            // next one bit, and kMCand tracks its position, so multiplier bit 64 * kwMultiplier +
            // kMCand adds this shifted by that amount.
            while (value != 0) {
                while (value > 0) {
                    value <<= 1;
                    kMCand--;
                }
                for (int i = wordCountReduced; --i >= 0;)
                    this.words[kwMultiplier + i] ^= shiftedCopies[kMCand][i];
                value <<= 1;
                kMCand--;
            }
        }
        // Leading coefficients multiply to 1 and cannot cancel, so the product degree is the sum
        // of the two degrees.
        degree += multiplier.degree;

        // 3. Reduce The Product of Multiplicand, Multiplier Modulo (Generator)
        // Repeatedly Shift Highest Term Towards Lowest.
        while (degree >= field.degree) {
            // Bits above degree - m + t1 (t1 being the second basis exponent) fold to positions no
            // higher than that, below themselves, so one pass clears the chunk. The clamp keeps
            // the chunk at m or above. For example, with m = 163, t1 = 7 and degree 324, bits
            // 169..324 fold first, then bits 163..168.
            int kTopTerm = degree - field.termExponents[0] + field.termExponents[1];
            if (kTopTerm < field.degree)
                kTopTerm = field.degree - 1;
            kTopTerm++;
            int kwTopTerm = degree >> 6;
            int wordCountTopTerm = kwTopTerm - (kTopTerm >> 6) + 1;
            // Chunk words keep their word alignment: shiftedCopies[0][0] matches word kTopTerm >>
            // 6.
            for (int i = wordCountTopTerm; --i >= 0;)
                shiftedCopies[0][i] = this.words[kwTopTerm--];
            // Clear The Top Term of Polynomial Working Copy Generator Prior To
            // Addition.
            // [Setup Bits Required In-Place to Add and Truncate Remaining
            // Generator Terms Below.]
            if ((kTopTerm & 63) == 0)
                this.words[kTopTerm >> 6] = 0;
            else // Clear Where It Was And Copy Remaining Generator Bits.
            {
                // Shift counts are taken mod 64, so z keeps only the bits below kTopTerm & 63 in
                // that word, and the chunk copy keeps the bits from there up.
                long z = (2L << (kTopTerm - 1)) - 1;
                this.words[(kTopTerm - 1) >> 6] &= z;
                shiftedCopies[0][0] &= ~z;
            }

            // The top basis term is skipped. Each lower term t adds the chunk shifted down by m -
            // t, landing at k1..k2.
            for (int iTerm = field.termExponents.length; --iTerm > 0;) {
                int knTopTerm = wordCountTopTerm;
                int k1 = kTopTerm + field.termExponents[iTerm] - field.termExponents[0];
                int k2 = degree - field.termExponents[0] + field.termExponents[iTerm];
                // ksft realigns the chunk within words. The shifted chunk may need one more word
                // or one fewer, hence the knTopTerm adjustments.
                int ksft = (kTopTerm & 63) - (k1 & 63);
                if (ksft < 0) {
                    int shift = -ksft;
                    shiftedCopies[1][0] = 0;
                    for (int kk = -1; ++kk < knTopTerm;) {
                        shiftedCopies[1][kk] |= (shiftedCopies[0][kk] << shift);
                        shiftedCopies[1][kk + 1] = (shiftedCopies[0][kk] >>> (64 - shift));
                    }
                    if ((degree & 63) + shift >= 64)
                        knTopTerm++;
                } else if (ksft > 0) {
                    shiftedCopies[1][0] = (shiftedCopies[0][0] >>> ksft);
                    for (int kk = 0; ++kk < knTopTerm;) {
                        shiftedCopies[1][kk - 1] |= (shiftedCopies[0][kk] << (64 - ksft));
                        shiftedCopies[1][kk] = (shiftedCopies[0][kk] >>> ksft);

                    }
                    if ((degree & 63) < ksft)
                        knTopTerm--;
                } else {
                    System.arraycopy(shiftedCopies[0], 0, shiftedCopies[1], 0, knTopTerm);
                }

                int kw = (k2 >> 6) + 1;
                for (int wc2 = knTopTerm; --wc2 >= 0;)
                    this.words[--kw] ^= shiftedCopies[1][wc2];
            }

            // Compute New Top Term Of The Product.
            recomputeDegree(kTopTerm);
        }

    }

    public FieldElement multiplicativeInverse() {

        Polynomial y = new Polynomial(this);
        y.setMultiplicativeInverse();
        return y;
    }

    /**
     * Self GCD For Multiplicative Inverse, Aligning High Order Terms Only.
     * 
     */
    public void setMultiplicativeInverse() {
        if (degree <= 0) { // That Of 1, If 1, Else 0.
            words[0] = 1;
            degree = 0;
            return;
        }

        // Extended Euclid between this and the basis gives the inverse only when their gcd is 1,
        // which holds for a nonzero element when the basis is irreducible.
        int kc;

        // Initialize Accumulator Coefficient - Complements Modulus.
        accumulator.words[0] = 1;
        accumulator.degree = 0;

        auxiliary.words[0] = 0;
        auxiliary.degree = -1;
        System.arraycopy(field.basisWords, 0, shiftedCopies[0], 0, field.wordCount);
        int db = field.degree;
        for (;;) {

            kc = wordCount;
            while (--kc >= 0)
                scratch.words[kc] = 0;
            // The first quotient bit is at the dividend's degree minus the divisor's, so this
            // degree is exact.
            scratch.degree = db - degree;
            // The swap leaves words holding the higher-degree dividend and shiftedCopies[0] the
            // divisor of degree db; words refers to a different array after each round.
            long[] wordsTmp = shiftedCopies[0];
            shiftedCopies[0] = words;
            words = wordsTmp;
            int degTmp = db;
            db = degree;
            degree = degTmp;

            int kwal = (db >> 6) + 1;
            do {
                int k = degree - db;
                // Records one quotient bit per subtraction, with the divisor shifted by degree -
                // db.
                scratch.words[k >> 6] |= (1L << (k & 63));
                kc = kwal;
                int kctemp2 = (degree & 63) - (db & 63);
                // When the divisor's top bit sits higher in its word than the dividend's, a zero
                // word is added above and the shift becomes the difference plus 64.
                if (kctemp2 < 0) {
                    kctemp2 += 64;
                    shiftedCopies[0][kc++] = 0;
                }
                for (k = kc; --k >= 0;) {
                    long tmp = shiftedCopies[0][k];
                    shiftedCopies[1][k + 1] ^= (tmp >>> (64 - kctemp2));
                    shiftedCopies[1][k] = (tmp << kctemp2);
                }
                // Add Temporary Coefficient Back Into Low Words Of Working
                // Copy Of Generator.
                int k2 = kctemp2 == 0 ? 0 : 1;
                kctemp2 = kc;
                k = (degree >> 6) + 1;
                while (kctemp2 > 0)
                    words[--k] ^= shiftedCopies[k2][--kctemp2];

                // Recompute Top Working Degree Of Temporary Coefficient.
                recomputeDegree(degree);
            } while (degree >= db);
            // Compute Accumulator Coefficient, Per Extended Euclidean Algorithm
            spare.copy(accumulator);
            accumulator.setMultiply(scratch);
            accumulator.setAdd(auxiliary);
            Polynomial v = auxiliary;
            auxiliary = spare;
            spare = v;
            if (degree <= 0)
                break; // Normal Exit Loop.
        }
        System.arraycopy(accumulator.words, 0, words, 0, wordCount);
        degree = accumulator.degree;
    }

    public FieldElement exponentiate(BigInteger exponent) throws IllegalArgumentException {
        // Nonzero elements form a group of order 2^m - 1, so exponents are reduced modulo it. For
        // example, with m = 3 the exponent -1 becomes 6, and x^6 = x^-1 since x^7 = 1.
        BigInteger forderminus1 = field.getNumberOfElements().subtract(PolynomialField.ONE);
        while (exponent.compareTo(PolynomialField.ZERO) < 0)
            exponent = exponent.add(forderminus1);
        BigInteger reducedExponent = exponent.mod(forderminus1);
        if (reducedExponent.compareTo(PolynomialField.ZERO) == 0)
            return field.getOneElement();
        Polynomial power = new Polynomial(this);
        power.powerInPlace(reducedExponent);
        return power;
    }

    /**
     * Raise This To The Given Positive Power
     * 
     * @param exponent
     *        Power To Raise This Element To.
     */
    private void powerInPlace(BigInteger exponent) {

        // Left-to-right square and multiply, with scratch keeping the base while this is
        // overwritten. For exponent 5 (binary 101) the steps are x, x^2, x^4, x^5.
        scratch.copy(this);
        int e = exponent.bitLength() - 1;
        while (e > 0) {
            setMultiply(this);
            if (exponent.testBit(--e)) {
                setMultiply(scratch);

            }
        }
    }

    private void recomputeDegree(int k) {
        int kw;
        int kend;
        // Yields the highest set bit strictly below k, since the search tests from the bit below k
        // & 63; callers clear bit k first. An all-zero word moves the search to lower words from
        // bit 63, and no set bit gives -1.
        if (words[kw = k >> 6] == 0) {
            kend = 63;
            while (kw >= 0 && words[kw] == 0)
                kw--;
            if (kw < 0) {
                degree = -1;
                return;
            }
        } else {
            kend = k & 63;
        }

        long w = words[kw];

        // A negative word has bit 63 set, which stops the loop at once. For example, k = 3 with
        // word 0b0110 tests bit 2, finds 4 > 6 false, and gives degree 2.
        while (w > 0 && --kend > 0 && powersOfTwo[kend] > w)
            ;
        degree = (kw << 6) + kend;
        return;
    }

    /**
     * @return Degree of This
     */
    public int getDegree() {
        return degree;
    }

    public boolean equals(Object rhs) {
        if (rhs == null)
            return false;
        if (!(rhs instanceof Polynomial))
            return false;
        Polynomial v = (Polynomial) rhs;

        if (!field.equals(v.field))
            return false;

        if (degree != v.degree)
            return false;

        // Only words up to the degree word are compared; zero (degree -1) compares none and is
        // equal.
        int kw = (degree >> 6) + 1;
        while (--kw >= 0 && words[kw] == v.words[kw])
            ;
        return kw < 0;
    }

    /**
     * Yields This As A BigInteger.
     * 
     * @return Bit string of this polynomial as a non-negative BigInteger.
     */
    public BigInteger getBigInteger() {
        BigInteger v = BigInteger.ZERO;
        BigInteger part = null;
        int i = (degree >> 6) + 1;
        while (--i >= 0) {
            // Words are unsigned, so a negative long gets 2^64 added; for example -1 becomes 2^64
            // - 1.
            part = new BigInteger(Long.toString(words[i]));
            if (part.signum() < 0)
                part = part.add(PolynomialField.ONE.shiftLeft(64));
            v = v.add(part.shiftLeft(64 * i));
        }
        return v;

    }

    /**
     * Returns element as a hex string.
     * 
     * @return String form of element.
     */
    public String toString() {
        return getBigInteger().toString(16);
    }

    public ASN1Object toASN1Object() {
        BigInteger v = getBigInteger();
        // The basis bit length is m + 1, so this gives ceil(m / 8) bytes, for example 21 for m =
        // 163. The value is right-aligned, which drops any sign byte from toByteArray.
        byte[] bytes = new byte[(field.getBasis().bitLength() + 6) / 8];
        byte[] tmp = v.toByteArray();
        int numBytes = (v.bitLength() + 7) / 8;
        System.arraycopy(tmp, tmp.length - numBytes, bytes, bytes.length - numBytes, numBytes);
        return new OCTET_STRING(bytes);
    }

    /**
     * Tests Whether A Binary Polynomial Generator Is Irreducible.
     * 
     */
    public static boolean isIrreducible(BigInteger generator) {
        // Without a constant term the generator is divisible by x.
        if (!generator.testBit(0))
            return false;

        BigInteger two = BigInteger.valueOf(2);
        PolynomialField field = new PolynomialField(generator);
        Polynomial x = new Polynomial(two, field);
        FieldElement v = x;
        // An irreducible factor of degree d divides x^(2^d) + x, so checking i up to floor(m / 2)
        // finds any factor. Here v is x^(2^i) reduced.
        int g = (generator.bitLength() - 1) / 2;
        int i = 0;
        while (++i <= g) {
            v = v.multiply(v);

            BigInteger g1 = generator;
            BigInteger g2 = v.getBigInteger().xor(two);
            if (g2.compareTo(PolynomialField.ZERO) == 0) // reducible
                return false;
            if (g2.compareTo(PolynomialField.ONE) > 0) {

                for (;;) {
                    // XOR removes g1's top term; once its degree drops below g2's, the roles swap.
                    // The loop ends when the remainder is 0 or 1.
                    g1 = g1.xor(g2.shiftLeft(g1.bitLength() - g2.bitLength()));

                    if (g1.bitLength() >= g2.bitLength())
                        continue;

                    BigInteger temp = g1;
                    g1 = g2;
                    g2 = temp;

                    if (g2.compareTo(PolynomialField.ONE) <= 0)
                        break;
                }

                // A remainder of 0 leaves a gcd of positive degree in g1, which is a factor of the
                // generator.
                if (g2.compareTo(PolynomialField.ZERO) == 0) // reducible
                    return false;
            }
        }
        return true;
    }

    /**
     * Reduces The Given Value Modulo The Basis Polynomial Of The Field.
     * 
     * @param value
     * @return BigInteger
     */
    private BigInteger reduceModulo(BigInteger value) {
        int bitLength = field.getBasis().bitLength();
        BigInteger topBit = PolynomialField.ONE.shiftLeft(bitLength - 1);
        // Each step cancels the top bit by XORing the basis aligned under it. For example, basis
        // 1011 (x^3 + x + 1) and value 10000 (x^4) give 110 (x^2 + x).
        while (value.compareTo(topBit) >= 0)
            value = value.xor(field.getBasis().shiftLeft(value.bitLength() - bitLength));
        return value;
    }

}
