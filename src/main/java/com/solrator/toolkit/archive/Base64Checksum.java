package com.solrator.toolkit.archive;

/**
 * Encapsulates the algorithms used to calculate checksum protecting
 * Base64 encoded data.
 */
class Base64Checksum {

    /** The value of the file signature. */
    static final int SIGNATURE = 0x8404;

    /**
     * Computes an integer representation from a sequence of four bytes.
     *
     * @param val an array of four bytes to be represented as an
     *            <code>int</code>.
     *
     * @return an <code>int</code> representing the encoded data from the
     *         byte array bytes within <code>val</code>; 0 if
     *         <code>val</code> does not hold four bytes.
     */
    static int bytesToInt(final byte[] val) {
        int result = 0;
        if (val.length != 4) {
            // Encoded data representation assumes four bytes
            return result;
        } else {
            // Populate
            for (int idx = (val.length - 1); idx >= 0; idx--) {
                // Big-endian: the first byte becomes the most significant, so {0x12, 0x34, 0x56,
                // 0x78} gives 0x12345678.
                result |= ((0x000000FF & ((int) val[idx])) <<
                        (8 * ((val.length - 1) - idx)));
            }
            return result;
        } // end if
    }

    /**
     * Transforms the int representing the checksum value into a four byte
     * big-endian array.
     *
     * @param val an <code>int</code> representation of hte Base64 checksum.
     *
     * @return an array of bytes representing <code>val</code>.
     */
    static byte[] intToBytes(final int val) {
        // Set up a four byte array to receive the checksum value when 
        // it is encoded as a byte array
        final byte buffer[] = new byte[4];
        int modulus = val;
        for (int idx = (buffer.length - 1); idx >= 0; idx--) {
            buffer[idx] = (byte) (0x000000FF & modulus);
            // The unsigned shift lets negative values still yield all four bytes. This is the
            // inverse of bytesToInt.
            modulus >>>= 8;
        } // end for
        return buffer;
    }

    /**
     * Checks to see whether a particular character is in the Base64
     * alphabet or is the so-called padding symbol.
     *
     * @param v the character to check for inclusion in the
     *          Base64 alphabet.
     *
     * @return <code>true</code> if the character is in the alphabet;
     *         <code>false</code> otherwise.
     */
    static boolean isBase64Char(final char v) {
        // '=' counts as a Base64 character, so padding contributes to both the checksum and the
        // count.
        if (((v >= 'a') && (v <= 'z')) ||
                ((v >= 'A') && (v <= 'Z')) ||
                ((v >= '0') && (v <= '9')) ||
                (v == '+') || (v == '/') || (v == '=')) {
            return true;
        } else {
            return false;
        }
    } // isBase64Char

    /**
     * Calculates a protective checksum for the Base64 encoded data.
     *
     * @param base64 a reference to the encoded data which is to
     *               be secured.
     *
     * @return an <code>int</code> which defines the
     *         checksum computed.
     */
    static int checksum(final byte[] base64) {
        return checksumCounting(base64, new int[1]);
    } // checksum

    /**
     * Calculates a protective checksum for the Base64 encoded data and
     * counts the Base64 characters seen.
     *
     * @param base64 a reference to the encoded data that is to be secured.
     * @param totalB64Chars a single element <code>int</code> array whose
     *                      <code>totalB64Chars[0]</code> entry is
     *                      incremented for each Base64 character.
     *
     * @return an <code>int</code> which defines the checksum computed.
     */
    static int checksumCounting(
            final byte[] base64,
            final int[] totalB64Chars) {

        boolean isB64Char;
        int checksum;
        checksum = 0;
        // Calculate checksum from Base64 characters and char count as well.
        for (int idx = 0; idx < base64.length; idx++) {
            // Bytes outside the alphabet, such as line breaks, are skipped. Bytes of 0x80 and
            // above become chars from 0xFF80 upward and never match.
            isB64Char = isBase64Char((char) base64[idx]);
            if (isB64Char) {
                // The multiplication wraps in 32-bit int arithmetic. For "AB", 'A' gives 0*37 ^ 33
                // = 33, then 'B' gives 33*37 ^ 34 = 1221 ^ 34 = 1255.
                checksum = (checksum * 37) ^ (base64[idx] - 32);
                // The counter is added to, not reset, so callers set its starting value.
                totalB64Chars[0] = totalB64Chars[0] + 1;
            } // end if
        } // for
        // Java's remainder keeps the sign of the dividend, so a wrapped negative sum gives a
        // result between -1048582 and 0.
        checksum = checksum % 1048583;
        return checksum;
    } // checksum

} // class Base64Checksum
