package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.BinaryStringFormatException;

/**
 * This class represents a string of binary digits of arbitrary and varying length.  A
 * <i>binary string</i> is a string that contains only the characters 0 and 1.
 * In contrast with a byte array, which is generally limited to a fixed
 * number of bytes, a binary string can be expanded to any size by setting
 * bits beyond its end.
 */
public class BinaryString {

    /**
     * Holds one '0' or '1' character per bit, with index 0 as the first character. The length
     * grows only through setBit.
     */
    private StringBuffer bits;
    
    /**
     * Constructs a binary string with initially no bits.
     *
     * @param initialCapacity the initial capacity of the binary string, in bits.
     *
     * @throws IllegalArgumentException if <code>initialCapacity</code> is negative.
     */
    public BinaryString(
            int initialCapacity)
        throws IllegalArgumentException {
        
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("'initialCapacity' cannot be negative");
        }

        // initialCapacity only reserves space. The string starts empty.
        bits = new StringBuffer(initialCapacity);
    }

    /**
     * Constructs a binary string from a <code>String</code> of <code>'0'</code>
     * and <code>'1'</code> characters.
     *
     * @param bits the binary string as a <code>String</code> object.
     *
     * @throws IllegalArgumentException if <code>bits</code> is <code>null</code>.
     *
     * @throws BinaryStringFormatException if the content of <code>bits</code> is not
     *   a valid binary string, that is, if it contains any character that is neither
     *   the characer '0' nor the character '1'.
     */
    public BinaryString(
            String bits)
        throws IllegalArgumentException,
               BinaryStringFormatException {

        if (bits == null) {
            throw new IllegalArgumentException("'binaryString' cannot be null");
        }

        int bitsLen = bits.length();
        for (int i = 0; i < bitsLen; i ++) {
            char bit = bits.charAt(i);
            if ((bit != '0') && (bit != '1')) {
                // The message quotes the whole input, not just the bad character.
                throw new BinaryStringFormatException(
                    "Every character in a binary string must be either a '0' or '1'" +
                    "; found '" + bits + "'");
            }
        }

        this.bits = new StringBuffer(bits);
    }

    /**
     * Returns <code>true</code> if and only if the bit at index <code>bitIndex</code>
     * is set to '1'.
     *
     * @param bitIndex the index of the bit to test. <code>0</code> is the first
     *                 character of the string.
     *
     * @return <code>true</code> if the bit at index <code>bitIndex</code> is '1'.
     */
    public boolean isBitSet(
            int bitIndex) {
        // Indexes outside the string, including negative ones, read as 0 rather than failing. This
        // matches the zero bits that setBit fills in.
        if (bitIndex < 0 || bitIndex >= bits.length()) {
            return false;
        } else {
            return (bits.charAt(bitIndex) == '1');
        }
    }

    /**
     * Sets the bit at index <code>bitIndex</code> to '1'.
     *
     * <p>If the string is presently not longer than <code>bitIndex</code>,
     *    then the string is expanded as necessary automatically.
     *    All intermediate bits become '0' (zeroes).
     *
     * @param bitIndex the index of the bit to set. <code>0</code> is the
     *                 first character of the string.
     */
    public void setBit(
            int bitIndex) {
        
        // Unlike isBitSet, a negative index is an error here.
        if (bitIndex < 0) {
            throw new IllegalArgumentException("'bitIndex' cannot be negative");
        }

        int bitsLen = bits.length();

        if (bitIndex < bitsLen) {
            bits.setCharAt(bitIndex, '1');
        } else {
            // setLength pads with characters of value 0, so the loop must overwrite them with '0'.
            // For example, "101" with setBit(5) becomes "101001".
            bits.setLength(bitIndex+1);
            for (int i = bitsLen; i < bitIndex; i ++) {
                bits.setCharAt(i, '0');
            }
            bits.setCharAt(bitIndex, '1');
        }

    }

    /**
     * Returns this binary string as a <code>String</code> of characters <code>'0'</code>
     * and <code>'1'</code>.
     *
     * @return this binary string as a <code>String</code>.
     */
    public String toString() {
        return bits.toString();
    }


}
