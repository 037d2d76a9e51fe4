/*
 * Implements arithmetic on binary-field elements held as polynomials over GF(2), with the
 * coefficient bits packed into an int array, lowest word first, and highestWord marking the top
 * word in use so loops can stop early. Addition is word-wise XOR. multiply and square build an
 * unreduced double-width product in the curve's shared wideTemp element, then call reduce on it;
 * reduce folds the bits at and above the field degree back down using the curve's reductionElement
 * and precomputed table, then copies the result out. invert runs a binary extended Euclidean loop
 * built from shiftRight, addAndHalve, xorWith and isGreater. BigInteger conversion packs
 * big-endian bytes into the words and unpacks them again.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.math.BigInteger;

/**
 * Element of a binary field GF(2^m) in polynomial basis, stored as little-endian 32-bit words.
 */
final class BinaryElement extends AbstractBinaryElement
{
    /**
     * Holds the shared scratch element, reduction polynomial, precomputed table and field degree
     * that multiply, square, reduce and invert read; copies and temporaries made here are given
     * the same curve.
     */
    final BinaryECPointMath curve;

    /**
     * Bit k of word w is the coefficient of x^(32w+k); the array length is fixed at construction,
     * so every operation must keep its result within it.
     */
    private int[] words;
    /**
     * Index of the highest word that may be nonzero, and 0 for both zero and single-word values;
     * loops run from here down, and isZero, isOne and equals read only words up to it.
     */
    private int highestWord;

    /**
     * Allocates enough words for maxDegree bits, rounding up: maxDegree 163 gives (163 + 31) >>> 5
     * = 6 words, and the element starts at zero.
     */
    BinaryElement(BinaryECPointMath curve, int maxDegree)
    {
        super(curve);
        this.curve = curve;
        words = new int[(maxDegree + 31) >>> 5];
        highestWord = 0;
    }

    /**
     * Sizes the array the same way, then fills it from value, which also sets highestWord.
     */
    BinaryElement(BinaryECPointMath curve, BigInteger value, int maxDegree)
    {
        super(curve);
        this.curve = curve;
        words = new int[(maxDegree + 31) >>> 5];
        fromBigInteger(value);
    }

    /**
     * Takes its array length from the source instead of from a degree, and copyFrom must be a
     * BinaryElement or the cast throws ClassCastException; since highestWord starts at 0, assign
     * copies every source word up to the source's highestWord.
     */
    BinaryElement(BinaryECPointMath curve, FieldElement copyFrom)
    {
        super(curve);
        this.curve = curve;
        BinaryElement b = (BinaryElement) copyFrom;
        words = new int[b.words.length];
        assign(copyFrom);
    }

    @Override
    void add(FieldElement value)
    {
        // Addition and subtraction coincide in characteristic 2, so both are a plain XOR.
        xorWith((BinaryElement) value);
    }

    void xorWith(BinaryElement b)
    {
        // The XOR runs only over b's used words and leaves this element's higher words unchanged,
        // so highestWord is raised only when b reaches higher.
        int max = b.highestWord;
        if (max > highestWord) {
            highestWord = max;
        }
        while (max >= 0) {
            words[max] ^= b.words[max];
            max--;
        }
        // Cancellation can zero the top words (XOR of two equal values gives zero), so highestWord
        // is lowered to the highest nonzero word, stopping at 0.
        max = highestWord;
        while ((max > 0) && (words[max] == 0)) {
            max--;
        }
        highestWord = max;
    }

    @Override
    void addOne()
    {
        // Flipping bit 0 adds the constant polynomial 1; highestWord needs no change because word
        // 0 is always in range.
        words[0] ^= 1;
    }

    /**
     * Performs the same XOR as add, for callers that already hold a BinaryElement.
     */
    void accumulate(BinaryElement value)
    {
        xorWith(value);
    }

    /**
     * Stores this·a modulo the field polynomial in result. It uses curve.wideTemp as scratch, so
     * multiplications or squarings on elements of the same curve must not overlap.
     */
    @Override
    void multiply(FieldElement a, FieldElement result)
    {
        // result is written only after this and a have been fully read, because the product is
        // built in wideTemp and copied out at the end, so result may be the same object as either
        // operand.
        BinaryElement aa = (BinaryElement) a;
        BinaryElement rr = (BinaryElement) result;
        // The zero and one shortcuts never touch the scratch buffer; the copies still go through
        // assign, so highestWord is set correctly.
        if (isZero() || a.isZero()) {
            rr.setZero();
            return;
        }
        if (isOne()) {
            result.assign(a);
            return;
        }
        if (aa.isOne()) {
            result.assign(this);
            return;
        }
        // shift-and-add over every set bit, then reduce the double-width product
        curve.wideTemp.setZero();
        // i is the bit position of the top bit of word wstart: with highestWord 1, i starts at 63,
        // so the 0x80000000 test of word 1 adds a shifted by 63 and the 0x1 test adds it shifted
        // by 32.
        int wstart = highestWord;
        int i = ((wstart + 1) << 5) - 1;
        while (wstart >= 0) {
            // Bits are tested from the most significant (shift i) down to the least (shift i -
            // 31), with one addShifted per set bit, so the cost grows with the number of set bits
            // in this.
            if ((words[wstart] & 0x80000000) != 0) {
                curve.wideTemp.addShifted(aa, i);
            }
            if ((words[wstart] & 0x40000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 1);
            }
            if ((words[wstart] & 0x20000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 2);
            }
            if ((words[wstart] & 0x10000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 3);
            }

            if ((words[wstart] & 0x8000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 4);
            }
            if ((words[wstart] & 0x4000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 5);
            }
            if ((words[wstart] & 0x2000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 6);
            }
            if ((words[wstart] & 0x1000000) != 0) {
                curve.wideTemp.addShifted(aa, i - 7);
            }

            if ((words[wstart] & 0x800000) != 0) {
                curve.wideTemp.addShifted(aa, i - 8);
            }
            if ((words[wstart] & 0x400000) != 0) {
                curve.wideTemp.addShifted(aa, i - 9);
            }
            if ((words[wstart] & 0x200000) != 0) {
                curve.wideTemp.addShifted(aa, i - 10);
            }
            if ((words[wstart] & 0x100000) != 0) {
                curve.wideTemp.addShifted(aa, i - 11);
            }

            if ((words[wstart] & 0x80000) != 0) {
                curve.wideTemp.addShifted(aa, i - 12);
            }
            if ((words[wstart] & 0x40000) != 0) {
                curve.wideTemp.addShifted(aa, i - 13);
            }
            if ((words[wstart] & 0x20000) != 0) {
                curve.wideTemp.addShifted(aa, i - 14);
            }
            if ((words[wstart] & 0x10000) != 0) {
                curve.wideTemp.addShifted(aa, i - 15);
            }

            if ((words[wstart] & 0x8000) != 0) {
                curve.wideTemp.addShifted(aa, i - 16);
            }
            if ((words[wstart] & 0x4000) != 0) {
                curve.wideTemp.addShifted(aa, i - 17);
            }
            if ((words[wstart] & 0x2000) != 0) {
                curve.wideTemp.addShifted(aa, i - 18);
            }
            if ((words[wstart] & 0x1000) != 0) {
                curve.wideTemp.addShifted(aa, i - 19);
            }

            if ((words[wstart] & 0x800) != 0) {
                curve.wideTemp.addShifted(aa, i - 20);
            }
            if ((words[wstart] & 0x400) != 0) {
                curve.wideTemp.addShifted(aa, i - 21);
            }
            if ((words[wstart] & 0x200) != 0) {
                curve.wideTemp.addShifted(aa, i - 22);
            }
            if ((words[wstart] & 0x100) != 0) {
                curve.wideTemp.addShifted(aa, i - 23);
            }

            if ((words[wstart] & 0x80) != 0) {
                curve.wideTemp.addShifted(aa, i - 24);
            }
            if ((words[wstart] & 0x40) != 0) {
                curve.wideTemp.addShifted(aa, i - 25);
            }
            if ((words[wstart] & 0x20) != 0) {
                curve.wideTemp.addShifted(aa, i - 26);
            }
            if ((words[wstart] & 0x10) != 0) {
                curve.wideTemp.addShifted(aa, i - 27);
            }

            if ((words[wstart] & 0x8) != 0) {
                curve.wideTemp.addShifted(aa, i - 28);
            }
            if ((words[wstart] & 0x4) != 0) {
                curve.wideTemp.addShifted(aa, i - 29);
            }
            if ((words[wstart] & 0x2) != 0) {
                curve.wideTemp.addShifted(aa, i - 30);
            }
            if ((words[wstart] & 0x1) != 0) {
                curve.wideTemp.addShifted(aa, i - 31);
            }
            // The 32 tests above cover every bit position of the word, so moving one word down
            // lowers i by 32.
            wstart--;
            i -= 32;
        }
        // The double-width product is folded back below the field polynomial by reduce, which
        // writes the reduced value into rr.
        curve.wideTemp.reduce(rr);
    }

    @Override
    void square(FieldElement result)
    {
        BinaryElement rr = (BinaryElement) result;
        // Zero and one are their own squares, so they are copied without using wideTemp.
        if (isZero()) {
            rr.setZero();
            return;
        }
        if (isOne()) {
            result.assign(this);
            return;
        }
        // squaring in GF(2^m) spreads bit k to bit 2k
        curve.wideTemp.setZero();
        int wstart = highestWord;
        // Cross terms 2ab vanish in characteristic 2, so the square is just the bits spread apart.
        // i is twice the top bit position of word wstart: highestWord 0 gives i = 62, which sends
        // bit 31 to bit 62 and bit 0 to bit 0.
        int i = (((wstart + 1) << 5) - 1) << 1;
        while (wstart >= 0) {
            if ((words[wstart] & 0x80000000) != 0) {
                curve.wideTemp.setBit(i);
            }
            if ((words[wstart] & 0x40000000) != 0) {
                curve.wideTemp.setBit(i - 2);
            }
            if ((words[wstart] & 0x20000000) != 0) {
                curve.wideTemp.setBit(i - 4);
            }
            if ((words[wstart] & 0x10000000) != 0) {
                curve.wideTemp.setBit(i - 6);
            }
            if ((words[wstart] & 0x8000000) != 0) {
                curve.wideTemp.setBit(i - 8);
            }
            if ((words[wstart] & 0x4000000) != 0) {
                curve.wideTemp.setBit(i - 10);
            }
            if ((words[wstart] & 0x2000000) != 0) {
                curve.wideTemp.setBit(i - 12);
            }
            if ((words[wstart] & 0x1000000) != 0) {
                curve.wideTemp.setBit(i - 14);
            }
            if ((words[wstart] & 0x800000) != 0) {
                curve.wideTemp.setBit(i - 16);
            }
            if ((words[wstart] & 0x400000) != 0) {
                curve.wideTemp.setBit(i - 18);
            }
            if ((words[wstart] & 0x200000) != 0) {
                curve.wideTemp.setBit(i - 20);
            }
            if ((words[wstart] & 0x100000) != 0) {
                curve.wideTemp.setBit(i - 22);
            }
            if ((words[wstart] & 0x80000) != 0) {
                curve.wideTemp.setBit(i - 24);
            }
            if ((words[wstart] & 0x40000) != 0) {
                curve.wideTemp.setBit(i - 26);
            }
            if ((words[wstart] & 0x20000) != 0) {
                curve.wideTemp.setBit(i - 28);
            }
            if ((words[wstart] & 0x10000) != 0) {
                curve.wideTemp.setBit(i - 30);
            }
            if ((words[wstart] & 0x8000) != 0) {
                curve.wideTemp.setBit(i - 32);
            }
            if ((words[wstart] & 0x4000) != 0) {
                curve.wideTemp.setBit(i - 34);
            }
            if ((words[wstart] & 0x2000) != 0) {
                curve.wideTemp.setBit(i - 36);
            }
            if ((words[wstart] & 0x1000) != 0) {
                curve.wideTemp.setBit(i - 38);
            }
            if ((words[wstart] & 0x800) != 0) {
                curve.wideTemp.setBit(i - 40);
            }
            if ((words[wstart] & 0x400) != 0) {
                curve.wideTemp.setBit(i - 42);
            }
            if ((words[wstart] & 0x200) != 0) {
                curve.wideTemp.setBit(i - 44);
            }
            if ((words[wstart] & 0x100) != 0) {
                curve.wideTemp.setBit(i - 46);
            }
            if ((words[wstart] & 0x80) != 0) {
                curve.wideTemp.setBit(i - 48);
            }
            if ((words[wstart] & 0x40) != 0) {
                curve.wideTemp.setBit(i - 50);
            }
            if ((words[wstart] & 0x20) != 0) {
                curve.wideTemp.setBit(i - 52);
            }
            if ((words[wstart] & 0x10) != 0) {
                curve.wideTemp.setBit(i - 54);
            }
            if ((words[wstart] & 0x8) != 0) {
                curve.wideTemp.setBit(i - 56);
            }
            if ((words[wstart] & 0x4) != 0) {
                curve.wideTemp.setBit(i - 58);
            }
            if ((words[wstart] & 0x2) != 0) {
                curve.wideTemp.setBit(i - 60);
            }
            if ((words[wstart] & 0x1) != 0) {
                curve.wideTemp.setBit(i - 62);
            }
            wstart--;
            // Each input word fills 64 output bit positions.
            i -= 64;
        }
        // setBit has already raised wideTemp's highestWord as needed, so reduce sees the full
        // spread value.
        curve.wideTemp.reduce(result);
    }

    // Reduces this double-width value modulo the field polynomial: whole words via the
    // precomputed 4-bit table, then the remaining top bits of the last word one by one.
    private void reduce(FieldElement result)
    {
        // i is the shift that lines the reduction up with the top bit of word wstart, derived from
        // fieldDegree. With fieldDegree 164 and highestWord 10, i = 352 - 164 = 188, so the top
        // nibble's table entry is shifted by 185 and the lowest nibble's entry by 157.
        int i = ((highestWord + 1) << 5) - curve.fieldDegree;
        int wstart = highestWord;
        // A value whose top word lies below the field polynomial's top word is already shorter
        // than the modulus and is copied unchanged.
        if (wstart < curve.reductionElement.highestWord) {
            result.assign(curve.wideTemp);
            return;
        }
        // Whole words above the field polynomial's top word are processed four bits at a time, top
        // nibble first. Each nibble is read from words[wstart] after the previous addShifted has
        // run, so bits those additions changed in the lower nibbles are taken into account; keep
        // the reads in this order.
        while (wstart > curve.reductionElement.highestWord) {
            addShifted(curve.precomputed[((words[wstart] & 0xf0000000) >>> 28)], (i - 3));
            addShifted(curve.precomputed[((words[wstart] & 0xf000000) >>> 24)], (i - 7));
            addShifted(curve.precomputed[((words[wstart] & 0xf00000) >>> 20)], (i - 11));
            addShifted(curve.precomputed[((words[wstart] & 0xf0000) >>> 16)], (i - 15));
            addShifted(curve.precomputed[((words[wstart] & 0xf000) >>> 12)], (i - 19));
            addShifted(curve.precomputed[((words[wstart] & 0xf00) >>> 8)], (i - 23));
            addShifted(curve.precomputed[((words[wstart] & 0xf0) >>> 4)], (i - 27));
            addShifted(curve.precomputed[(words[wstart] & 0xf)], (i - 31));
            wstart--;
            // Moving down one word lowers every shift by 32.
            i -= 32;
        }
        // After the loop wstart equals reductionElement.highestWord, and only the top bits of that
        // word remain. i is the shift for its top bit, or 0 when fieldDegree is a multiple of 32:
        // fieldDegree 164 gives i = 28, so bits 31 down to 3 are tested with shifts 28 down to 0.
        i = 32 - (curve.fieldDegree & 0x1f);
        if (i == 32) {
            i = 0;
        }
        // Bits are handled one at a time from the top, each test reading the word as updated by
        // the previous addShifted; the nesting stops once the shift would go negative, which
        // leaves the lower bits untouched.
        if ((words[wstart] & 0x80000000) != 0) {
            addShifted(curve.reductionElement, i);
        }
        i--;
        if (i >= 0) {
            if ((words[wstart] & 0x40000000) != 0) {
                addShifted(curve.reductionElement, i);
            }
            i--;
            if (i >= 0) {
                if ((words[wstart] & 0x20000000) != 0) {
                    addShifted(curve.reductionElement, i);
                }
                i--;
                if (i >= 0) {
                    if ((words[wstart] & 0x10000000) != 0) {
                        addShifted(curve.reductionElement, i);
                    }
                    i--;
                    if (i >= 0) {
                        if ((words[wstart] & 0x8000000) != 0) {
                            addShifted(curve.reductionElement, i);
                        }
                        i--;
                        if (i >= 0) {
                            if ((words[wstart] & 0x4000000) != 0) {
                                addShifted(curve.reductionElement, i);
                           }
                            i--;
                            if (i >= 0) {
                                if ((words[wstart] & 0x2000000) != 0) {
                                    addShifted(curve.reductionElement, i);
                                }
                                i--;
                                if (i >= 0) {
                                    if ((words[wstart] & 0x1000000) != 0) {
                                        addShifted(curve.reductionElement, i);
                                    }
                                    i--;
                                    if (i >= 0) {
                                        if ((words[wstart] & 0x800000) != 0) {
                                            addShifted(curve.reductionElement, i);
                                        }
                                        i--;
                                        if (i >= 0) {
                                            if ((words[wstart] & 0x400000) != 0) {
                                                addShifted(curve.reductionElement, i);
                                            }
                                            i--;
                                            if (i >= 0) {
                                                if ((words[wstart] & 0x200000) != 0) {
                                                    addShifted(curve.reductionElement, i);
                                                }
                                                i--;
                                                if (i >= 0) {
                                                    if ((words[wstart] & 0x100000) != 0) {
                                                        addShifted(curve.reductionElement, i);
                                                    }
                                                    i--;
                                                    if (i >= 0) {
                                                        if ((words[wstart] & 0x80000) != 0) {
                                                            addShifted(curve.reductionElement, i);
                                                        }
                                                        i--;
                                                        if (i >= 0) {
                                                            if ((words[wstart] & 0x40000) != 0) {
                                                                addShifted(curve.reductionElement, i);
                                                            }
                                                            i--;
                                                            if (i >= 0) {
                                                                if ((words[wstart] & 0x20000) != 0) {
                                                                    addShifted(curve.reductionElement, i);
                                                                }
                                                                i--;
                                                                if (i >= 0) {
                                                                    if ((words[wstart] & 0x10000) != 0) {
                                                                        addShifted(curve.reductionElement, i);
                                                                    }
                                                                    i--;
                                                                    if (i >= 0) {
                                                                        if ((words[wstart] & 0x8000) != 0) {
                                                                            addShifted(curve.reductionElement, i);
                                                                        }
                                                                        i--;
                                                                        if (i >= 0) {
                                                                            if ((words[wstart] & 0x4000) != 0) {
                                                                                addShifted(curve.reductionElement, i);
                                                                            }
                                                                            i--;
                                                                            if (i >= 0) {
                                                                                if ((words[wstart] & 0x2000) != 0) {
                                                                                    addShifted(curve.reductionElement, i);
                                                                                }
                                                                                i--;
                                                                                if (i >= 0) {
                                                                                    if ((words[wstart] & 0x1000) != 0) {
                                                                                        addShifted(curve.reductionElement, i);
                                                                                    }
                                                                                    i--;
                                                                                    if (i >= 0) {
                                                                                        if ((words[wstart] & 0x800) != 0) {
                                                                                            addShifted(curve.reductionElement, i);
                                                                                        }
                                                                                        i--;
                                                                                        if (i >= 0) {
                                                                                            if ((words[wstart] & 0x400) != 0) {
                                                                                                addShifted(curve.reductionElement, i);
                                                                                            }
                                                                                            i--;
                                                                                            if (i >= 0) {
                                                                                                if ((words[wstart] & 0x200) != 0) {
                                                                                                    addShifted(curve.reductionElement, i);
                                                                                                }
                                                                                                i--;
                                                                                                if (i >= 0) {
                                                                                                    if ((words[wstart] & 0x100) != 0) {
                                                                                                        addShifted(curve.reductionElement, i);
                                                                                                    }
                                                                                                    i--;
                                                                                                    if (i >= 0) {
                                                                                                        if ((words[wstart] & 0x80) != 0) {
                                                                                                            addShifted(curve.reductionElement, i);
                                                                                                        }
                                                                                                        i--;
                                                                                                        if (i >= 0) {
                                                                                                            if ((words[wstart] & 0x40) != 0) {
                                                                                                                addShifted(curve.reductionElement, i);
                                                                                                            }
                                                                                                            i--;
                                                                                                            if (i >= 0) {
                                                                                                                if ((words[wstart] & 0x20) != 0) {
                                                                                                                    addShifted(curve.reductionElement, i);
                                                                                                                }
                                                                                                                i--;
                                                                                                                if (i >= 0) {
                                                                                                                    if ((words[wstart] & 0x10) != 0) {
                                                                                                                        addShifted(curve.reductionElement, i);
                                                                                                                    }
                                                                                                                    i--;
                                                                                                                    if (i >= 0) {
                                                                                                                        if ((words[wstart] & 0x8) != 0) {
                                                                                                                            addShifted(curve.reductionElement, i);
                                                                                                                        }
                                                                                                                        i--;
                                                                                                                        if (i >= 0) {
                                                                                                                            if ((words[wstart] & 0x4) != 0) {
                                                                                                                                addShifted(curve.reductionElement, i);
                                                                                                                            }
                                                                                                                            i--;
                                                                                                                            if (i >= 0) {
                                                                                                                                if ((words[wstart] & 0x2) != 0) {
                                                                                                                                    addShifted(curve.reductionElement, i);
                                                                                                                                }
                                                                                                                                i--;
                                                                                                                                if (i >= 0) {
                                                                                                                                    if ((words[wstart] & 0x1) != 0) {
                                                                                                                                        addShifted(curve.reductionElement, i);
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is only called on curve.wideTemp, because the result is copied from wideTemp, not
        // from this.
        result.assign(curve.wideTemp);
    }

    // Binary extended Euclidean algorithm over GF(2)[x] modulo the field polynomial.
    @Override
    void invert(AbstractBinaryElement p_value, AbstractBinaryElement p_result)
    {
        // Computes this divided by p_value modulo the field polynomial. g1 starts as this while u
        // starts as p_value, and each step keeps g1·p_value ≡ this·u, so when u reaches 1, g1 is
        // the quotient. Working copies leave both arguments unchanged, and p_result is written
        // only at the end, so it may alias either one. p_value must be nonzero: a zero u never
        // becomes odd, and the halving loop would not end.
        BinaryElement u = new BinaryElement(curve, (BinaryElement) p_value);
        BinaryElement v = new BinaryElement(curve, curve.reductionElement);
        BinaryElement g1 = new BinaryElement(curve, this);
        BinaryElement g2 = new BinaryElement(curve, curve.precomputed[0]);
        while ((!u.isOne()) && (!v.isOne())) {
            // Divides u by x while it is even, and g1 by x with it. When g1 is odd, addAndHalve
            // adds the field polynomial before halving, which keeps g1 in the same residue class.
            while (!u.isOdd()) {
                u.shiftRight();
                if (!g1.isOdd()) {
                    g1.shiftRight();
                } else {
                    g1.addAndHalve(curve.reductionElement);
                }
            }
            // Applies the same paired halving to v and g2.
            while (!v.isOdd()) {
                v.shiftRight();
                if (!g2.isOdd()) {
                    g2.shiftRight();
                } else {
                    g2.addAndHalve(curve.reductionElement);
                }
            }
            // XORs the smaller-valued polynomial into the larger; with equal degrees this cancels
            // the top term, so u and v keep shrinking. The matching accumulator gets the same XOR
            // so its relation still holds.
            if (u.isGreater(v)) {
                u.xorWith(v);
                g1.xorWith(g2);
            } else {
                v.xorWith(u);
                g2.xorWith(g1);
            }
        }
        // The accumulator paired with whichever of u and v reached 1 holds the result.
        if (u.isOne()) {
            p_result.assign(g1);
        } else {
            p_result.assign(g2);
        }
    }

    @Override
    void shiftLeft()
    {
        // Multiplies by x without reducing, so the array must have room for the carry. If the top
        // word's high bit is set (negative as an int), a 1 is carried into the word above and
        // highestWord grows; each lower word then takes its own bits shifted by one plus the top
        // bit of the word below.
        int wstart = highestWord;
        int old = words[wstart];
        if (old < 0) {
            words[wstart + 1] = 1;
            highestWord++;
        }
        wstart--;
        while (wstart >= 0) {
            int n = words[wstart];
            words[wstart + 1] = ((old << 1)) | (n >>> 31);
            old = n;
            wstart--;
        }
        // Word 0 has no word below it, so a 0 enters bit 0.
        words[0] = old << 1;
    }

    void shiftRight()
    {
        // Divides by x and drops bit 0; a single-word value is simply shifted.
        int wstart = highestWord;
        if (wstart == 0) {
            words[0] >>>= 1;
            return;
        }
        int old = words[wstart];
        // A top word of exactly 1 empties when shifted, so highestWord drops by one, while old
        // keeps the 1 so it moves into bit 31 of the word below.
        if (old == 1) {
            highestWord = wstart - 1;
            words[wstart] = 0;
        } else {
            words[wstart] >>>= 1;
        }
        wstart--;
        while (wstart > 0) {
            int n = words[wstart];
            // Each word takes its own bits shifted down, with bit 0 of the word above entering bit
            // 31.
            words[wstart] = (old << 31) | (n >>> 1);
            old = n;
            wstart--;
        }
        words[0] = (old << 31) | (words[0] >>> 1);
    }

    // XORs b shifted left by pos bits into this element, lowering highestWord for cancelled top words.
    void addShifted(BinaryElement b, int pos)
    {
        // Adding zero changes nothing, and returning here also keeps highestWord from being raised
        // for an empty b.
        if ((b.highestWord == 0) && (b.words[0] == 0)) {
            return;
        }
        // n1 is the bit offset within a word; it chooses between a plain word-offset XOR and a
        // split of each word across two target words.
        int n1 = pos & 0x1f;
        if (n1 == 0) {
            // Word-aligned case: word w of b lands on word w + n2, so pos 64 gives n2 = 2.
            int n2 = pos >>> 5;
            int wstart = b.highestWord;
            if ((wstart + n2) > highestWord) {
                highestWord = wstart + n2;
            }
            // Target words that cancel to zero, counted from the top down, lower highestWord one
            // at a time; once a nonzero result appears, the remaining words are XORed without
            // changing it.
            while ((wstart >= 0) && ((words[(wstart + n2)] ^= b.words[wstart]) == 0)) {
                highestWord -= 1;
                wstart--;
            }
            wstart--;
            while (wstart >= 0) {
                if (b.words[wstart] != 0) {
                    words[(wstart + n2)] ^= b.words[wstart];
                }
                wstart--;
            }
            return;
        }
        // Unaligned case: bit k of b's word w goes to position 32w + k + pos. For pos 37, n1 = 5,
        // subN = 27 and n2 = 2, so b's word w puts its top 5 bits (>>> 27) into word w + 2 and the
        // rest (<< 5) into word w + 1.
        int n2 = (pos >>> 5) + 1;
        int subN = 32 - n1;
        int wstart = b.highestWord;
        if ((wstart + n2) > highestWord) {
            highestWord = wstart + n2;
        }
        int shifted = 0;
        int old = b.words[wstart];
        // The spill of b's top word into word wstart + n2 is XORed first. If it cancels, the loop
        // below keeps lowering highestWord while the combined words keep cancelling, and it stops
        // at the first nonzero one.
        if ((words[(wstart + n2)] ^= old >>> subN) == 0) {
            highestWord -= 1;
            wstart--;
            for (; ; ) {
                if (wstart >= 0) {
                    int n = b.words[wstart];
                    if ((old != 0) || (n != 0)) {
                        if ((words[(wstart + n2)] ^= ((old << n1) | (n >>> subN))) != 0) {
                            old = n;
                            break;
                        }
                        highestWord -= 1;
                    }
                    old = n;
                    wstart--;
                } else {
                    // This branch is reached when every higher target word has cancelled: the low
                    // part of b's word 0 goes into word n2 - 1, the lowest word touched.
                    words[(n2 - 1)] ^= (old << n1);
                    if (words[(n2 - 1)] == 0) {
                        highestWord -= 1;
                    }
                    return;
                }
            }
        }
        // The remaining words combine the low part of the previous b word with the high part of
        // the next; pairs of zero words are skipped because they would XOR in nothing.
        wstart--;
        while (wstart >= 0) {
            int n = b.words[wstart];
            if ((old != 0) || (n != 0)) {
                words[(wstart + n2)] ^= ((old << n1) | (n >>> subN));
            }
            old = n;
            wstart--;
        }
        // Word n2 - 1 receives only the low bits of b's word 0, shifted up by n1.
        words[(n2 - 1)] ^= (old << n1);
    }

    // Computes (this + adjust) / x, i.e. XOR followed by a one-bit right shift.
    void addAndHalve(BinaryElement adjust)
    {
        // invert calls this to divide an odd accumulator by x. It XORs adjust in and shifts the
        // sum right in a single pass, reading both arrays up to the larger highestWord.
        int wstart;
        if (highestWord > adjust.highestWord) {
            wstart = highestWord;
        } else {
            wstart = adjust.highestWord;
            highestWord = wstart;
        }
        // Single-word case: only word 0 is XORed and shifted.
        if (wstart == 0) {
            words[0] = ((words[0] ^ adjust.words[0])) >>> 1;
            return;
        }
        // As in shiftRight, a top word of the sum that is exactly 1 empties after the shift and
        // highestWord drops, while old still carries that bit into bit 31 of the word below.
        int old = words[wstart] ^ adjust.words[wstart];
        if (old == 1) {
            highestWord = wstart - 1;
            words[wstart] = 0;
        } else {
            words[wstart] = old >>> 1;
        }
        wstart--;
        while (wstart > 0) {
            int n = words[wstart] ^ adjust.words[wstart];
            words[wstart] = (old << 31) | (n >>> 1);
            old = n;
            wstart--;
        }
        int n = words[0] ^ adjust.words[0];
        words[0] = (old << 31) | (n >>> 1);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (!(obj instanceof BinaryElement))) {
            return false;
        }
        // Compares word by word down from the larger highestWord; words above both highestWord
        // values are never looked at.
        BinaryElement b = (BinaryElement) obj;
        int wstart;
        if (highestWord > b.highestWord) {
            wstart = highestWord;
        } else {
            wstart = b.highestWord;
        }
        while (wstart >= 0) {
            if (words[wstart] != b.words[wstart]) {
                return false;
            }
            wstart--;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the used words from the top down as result·31 + word, starting from 7; a
        // single-word value 5 gives 7·31 + 5 = 222.
        int prime = 31;
        int result = 7;
        int i = this.highestWord;
        while (i >= 0) {
            result = prime * result + words[i];
            i--;
        }
        return result;
    }

    @Override
    boolean isZero()
    {
        // Zero is held as highestWord 0 with word 0 clear, so any element with a higher
        // highestWord is reported nonzero without reading its words.
        if (highestWord != 0) {
            return false;
        }
        return words[0] == 0;
    }

    boolean isOne()
    {
        if (highestWord != 0) {
            return false;
        }
        return words[0] == 1;
    }

    // Unsigned word-by-word comparison from the top word down.
    boolean isGreater(BinaryElement b)
    {
        // Compares as unsigned 32-bit words starting from the larger highestWord, so a
        // higher-degree polynomial is always the greater; equal values give false.
        int wstart;
        if (highestWord > b.highestWord) {
            wstart = highestWord;
        } else {
            wstart = b.highestWord;
        }
        for (; ; ) {
            if (wstart >= 0) {
                int old = words[wstart];
                int n = b.words[wstart];
                if (old == n) {
                    wstart--;
                    continue;
                }
                // A negative int has bit 31 set and is the larger unsigned value unless the other
                // word is also negative, in which case signed order matches unsigned order; for
                // example 0x80000000 beats 1.
                if (old < 0) {
                    return n < 0 ? old > n : true;
                }
                return n < 0 ? false : old > n;
            }
            return false;
        }
    }

    boolean isOdd()
    {
        return (words[0] & 1) != 0;
    }

    boolean testBit(int n)
    {
        // p is the word index of bit n; a bit in a word above highestWord is reported clear
        // without indexing the array, so n may lie beyond the array.
        int p = n >>> 5;
        if (p > highestWord) {
            return false;
        }
        int test = ((words[p] & BinaryECPointMath.powersOfTwo[(n & 0x1f)]));
        return test != 0;
    }

    int bitLength()
    {
        // Skips top words that are zero, stopping at word 0, so zero gives 0 and a value whose
        // recorded top word is zero still gets its true length.
        int old = 0;
        int wstart = highestWord;
        while (wstart >= 0) {
            old = words[wstart];
            if ((old != 0) || (wstart == 0)) {
                break;
            }
            wstart--;
        }
        // binary search for the position of the highest set bit in the top word
        int result;
        if ((old & 0xffff0000) == 0) {
            if ((old & 0xffffff00) == 0) {
                if ((old & 0xfffffff0) == 0) {
                    if ((old & 0xfffffffc) == 0) {
                        if ((old & 0xfffffffe) == 0) {
                            if (old == 0) {
                                result = 0;
                            } else {
                                result = 1;
                            }
                        } else {
                            result = 2;
                        }
                    } else if ((old & 0xfffffff8) == 0) {
                        result = 3;
                    } else {
                        result = 4;
                    }
                } else if ((old & 0xffffffc0) == 0) {
                    if ((old & 0xffffffe0) == 0) {
                        result = 5;
                    } else {
                        result = 6;
                    }
                } else if ((old & 0xffffff80) == 0) {
                    result = 7;
                } else {
                    result = 8;
                }
            } else if ((old & 0xfffff000) == 0) {
                if ((old & 0xfffffc00) == 0) {
                    if ((old & 0xfffffe00) == 0) {
                        result = 9;
                    } else {
                        result = 10;
                    }
                } else if ((old & 0xfffff800) == 0) {
                    result = 11;
                } else {
                    result = 12;
                }
            } else if ((old & 0xffffc000) == 0) {
                if ((old & 0xffffe000) == 0) {
                    result = 13;
                } else {
                    result = 14;
                }
            } else if ((old & 0xffff8000) == 0) {
                result = 15;
            } else {
                result = 16;
            }
        } else if ((old & 0xff000000) == 0) {
            if ((old & 0xfff00000) == 0) {
                if ((old & 0xfffc0000) == 0) {
                    if ((old & 0xfffe0000) == 0) {
                        result = 17;
                    } else {
                        result = 18;
                    }
                } else if ((old & 0xfff80000) == 0) {
                    result = 19;
                } else {
                    result = 20;
                }
            } else if ((old & 0xffc00000) == 0) {
                if ((old & 0xffe00000) == 0) {
                    result = 21;
                } else {
                    result = 22;
                }
            } else if ((old & 0xff800000) == 0) {
                result = 23;
            } else {
                result = 24;
            }
        } else if ((old & 0xf0000000) == 0) {
            if ((old & 0xfc000000) == 0) {
                if ((old & 0xfe000000) == 0) {
                    result = 25;
                } else {
                    result = 26;
                }
            } else if ((old & 0xf8000000) == 0) {
                result = 27;
            } else {
                result = 28;
            }
        } else if ((old & 0xc0000000) == 0) {
            if ((old & 0xe0000000) == 0) {
                result = 29;
            } else {
                result = 30;
            }
        } else if ((old & 0x80000000) == 0) {
            result = 31;
        } else {
            result = 32;
        }
        // Adds 32 bits for each word below the top nonzero one: word 1 holding 0x5 gives 3 + 32 =
        // 35.
        return result + (wstart << 5);
    }

    @Override
    void assign(FieldElement value)
    {
        BinaryElement b = (BinaryElement) value;
        int i;
        // If the source reaches at least as high, copying its used words overwrites all of ours.
        // Otherwise our words above the source's top are cleared first, so nothing stale remains
        // above the new highestWord. The target array must hold at least b.highestWord + 1 words.
        if (b.highestWord >= highestWord) {
            i = b.highestWord;
            while (i >= 0) {
                words[i] = b.words[i];
                i--;
            }
        } else {
            i = highestWord;
            while (i > b.highestWord) {
                words[i] = 0;
                i--;
            }
            while (i >= 0) {
                words[i] = b.words[i];
                i--;
            }
        }
        highestWord = b.highestWord;
    }

    @Override
    void fromBigInteger(BigInteger value)
    {
        // Rejects values whose bit length divided by 32 exceeds the word count; the message
        // reports the capacity in bits.
        if (value.bitLength() >>> 5 > words.length) {
            throw new ArithmeticException("BigInteger is too large; this field element can contain up to " + (words.length << 5) + " bits, but the BigInteger value contains " + value.bitLength() + " bits");
        }
        // toByteArray is big-endian two's complement and may begin with a zero sign byte, so words
        // are filled from the end of the byte array, four bytes per word, lowest word first.
        byte[] b = value.toByteArray();
        int n = b.length - 1;
        int wstart = 0;
        // The loop leaves n as the index of the last unread byte, 0 to 3, so 1 to 4 leading bytes
        // remain for the top word.
        while (n > 3) {
            words[wstart] = ((b[(n - 3)] << 24) | ((b[(n - 2)] & 0xff) << 16) | ((b[(n - 1)] & 0xff) << 8) | (b[n] & 0xff));
            n = n - 4;
            wstart++;
        }
        // A single leftover zero byte after full words is only the sign byte: 2^31 encodes as 00
        // 80 00 00 00, the loop puts 0x80000000 in word 0, and highestWord stays 0. A lone byte
        // with no full words before it is stored, which covers zero itself.
        if (n == 0) {
            if ((b[0] == 0) && (wstart != 0)) {
                highestWord = (wstart - 1);
            } else {
                words[wstart] = (b[n] & 0xff);
                highestWord = wstart;
            }
        } else if (n == 1) {
            words[wstart] = (((b[(n - 1)] & 0xff) << 8) | (b[n] & 0xff));
            highestWord = wstart;
        } else if (n == 2) {
            words[wstart] = (((b[(n - 2)] & 0xff) << 16) | ((b[(n - 1)] & 0xff) << 8) | (b[n] & 0xff));
            highestWord = wstart;
        } else {
            words[wstart] = ((b[(n - 3)] << 24) | ((b[(n - 2)] & 0xff) << 16) | ((b[(n - 1)] & 0xff) << 8) | (b[n] & 0xff));
            highestWord = wstart;
        }
        // Clears the words above the new top, including any left over from an earlier value, so
        // unused words stay zero.
        wstart = highestWord + 1;
        while (wstart < words.length) {
            words[wstart] = 0;
            wstart++;
        }
    }

    @Override
    void setZero()
    {
        // Clears only the words up to highestWord, relying on the words above already being zero.
        int i = highestWord;
        while (i >= 0) {
            words[i] = 0;
            i--;
        }
        highestWord = 0;
    }

    void setOne()
    {
        // Clears the upper used words and leaves 1 in word 0.
        int i = highestWord;
        while (i > 0) {
            words[i] = 0;
            i--;
        }
        words[0] = 1;
        highestWord = 0;
    }

    void setBit(int n)
    {
        // Raises highestWord to the bit's word if needed; the array never grows, so n must fall
        // within the allocated words, and square relies on this when spreading bits into wideTemp.
        int i = n >>> 5;
        if (highestWord < i) {
            highestWord = i;
        }
        words[i] |= BinaryECPointMath.powersOfTwo[(n & 0x1f)];
    }

    @Override
    BigInteger toBigInteger()
    {
        // Writes four big-endian bytes per used word, top word first.
        byte[] b = new byte[((highestWord + 1) << 2)];
        int offset = 0;
        int i = highestWord;
        while (i >= 0) {
            int n = words[i];
            b[offset] = ((byte) (n >>> 24));
            b[(offset + 1)] = ((byte) (n >>> 16));
            b[(offset + 2)] = ((byte) (n >>> 8));
            b[(offset + 3)] = ((byte) n);
            offset += 4;
            i--;
        }
        // Signum 1 reads the bytes as a magnitude, so a top word of 0xFFFFFFFF gives 4294967295
        // rather than a negative number.
        return new BigInteger(1, b);
    }
}
