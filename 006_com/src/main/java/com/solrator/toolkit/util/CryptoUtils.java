package com.solrator.toolkit.util;

import java.math.BigInteger;

/**
 * Utility routines used by crypto classes.
 * <p>
 * The arraycopy routine is optimized for small arrays - lengths of up to
 * 10 bytes are copied directly, longer ones via System.arraycopy.
 */
public final class CryptoUtils {

    /**
     * Prevents the creation of CryptoUtils class instances.
     */
    private CryptoUtils() {
    }

    /**
     * Copies an array from the specified source array, beginning at the
     * specified position, to the specified position of the destination array.
     * Lengths up to 10 are copied byte by byte; longer copies are delegated
     * to System.arraycopy.
     *
     * @param src source array
     * @param srcOffset source array start position
     * @param dst destination array
     * @param dstOffset destination array start position
     * @param length number of bytes to copy
     */
    public static void arraycopy(byte[] src, int srcOffset, byte[] dst,
            int dstOffset, int length) {

        // Longer copies go to System.arraycopy, which checks bounds and handles overlap. A length
        // of zero or less matches no branch, so nothing is copied and nothing is thrown.
        if (length > 10) {
            System.arraycopy(src, srcOffset, dst, dstOffset, length);
            return;
        }
        // The direct copies below run front to back. Within one array, a destination that overlaps
        // the source at a higher offset reads bytes that have already been overwritten.
        if (length == 1) {
            dst[dstOffset] = src[srcOffset];
            return;
        }
        if (length == 2) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            return;
        }
        if (length == 3) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            return;
        }
        if (length == 4) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            return;
        }
        if (length == 5) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            dst[dstOffset + 4] = src[srcOffset + 4];
            return;
        }
        if (length == 6) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            dst[dstOffset + 4] = src[srcOffset + 4];
            dst[dstOffset + 5] = src[srcOffset + 5];
            return;
        }
        if (length == 7) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            dst[dstOffset + 4] = src[srcOffset + 4];
            dst[dstOffset + 5] = src[srcOffset + 5];
            dst[dstOffset + 6] = src[srcOffset + 6];
            return;
        }
        if (length == 8) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            dst[dstOffset + 4] = src[srcOffset + 4];
            dst[dstOffset + 5] = src[srcOffset + 5];
            dst[dstOffset + 6] = src[srcOffset + 6];
            dst[dstOffset + 7] = src[srcOffset + 7];
            return;
        }
        if (length == 9) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            dst[dstOffset + 4] = src[srcOffset + 4];
            dst[dstOffset + 5] = src[srcOffset + 5];
            dst[dstOffset + 6] = src[srcOffset + 6];
            dst[dstOffset + 7] = src[srcOffset + 7];
            dst[dstOffset + 8] = src[srcOffset + 8];
            return;
        }
        if (length == 10) {
            dst[dstOffset] = src[srcOffset];
            dst[dstOffset + 1] = src[srcOffset + 1];
            dst[dstOffset + 2] = src[srcOffset + 2];
            dst[dstOffset + 3] = src[srcOffset + 3];
            dst[dstOffset + 4] = src[srcOffset + 4];
            dst[dstOffset + 5] = src[srcOffset + 5];
            dst[dstOffset + 6] = src[srcOffset + 6];
            dst[dstOffset + 7] = src[srcOffset + 7];
            dst[dstOffset + 8] = src[srcOffset + 8];
            dst[dstOffset + 9] = src[srcOffset + 9];
            return;
        }
    }

    /**
     * Returns the magnitude of a BigInteger. If the BigInteger number is
     * negative it is negated first; a leading zero sign byte is removed.
     *
     * @param bi the BigInteger from where the magnitude will be extracted.
     * @return the magnitude (numeric absolute value) of <tt>bi</tt>
     */
    public static byte[] getMagnitude(BigInteger bi) {
        // Because the value is negated first, -255 and 255 both yield {0xFF}.
        if (bi.signum() == -1) {
            bi = bi.negate();
        }
        byte[] b = bi.toByteArray();
        int size = b.length;

        // toByteArray adds a zero sign byte when the top bit is set; for example, 255 gives {0x00,
        // 0xFF}. Only that one byte is dropped. Zero gives {0x00} and so produces an empty result.
        if (b[0] == 0) {
            byte[] b2 = new byte[size - 1];
            arraycopy(b, 1, b2, 0, size - 1);
            SecureUtils.wipe(b);
            b = b2;
            b2 = null;
            return b;
        } else {
            return b;
        }
    }

    /**
     * Returns the magnitude size in bytes of a BigInteger. If the BigInteger
     * number is negative it is negated first.
     *
     * @param bi the BigInteger from where the magnitude size will be extracted.
     * @return the magnitude size of <tt>bi</tt>
     */
    public static int getMagnitudeSize(BigInteger bi) {
        if (bi.signum() < 0) {
            bi = bi.negate();
        }
        // Bits are rounded up to whole bytes: 9 bits gives 2, 8 bits gives 1, and zero gives 0.
        // This matches the length returned by getMagnitude.
        return (bi.bitLength() + 7) >>> 3; // (len + 7) / 8;
    }

    /**
     * Number of 1-bits in a 4-bit value.
     */
    private static int[] nibbleBitCounts = { 0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2,
            3, 2, 3, 3, 4 };

    /**
     * Counts number of 1-bits in a byte value.
     *
     * @param val 8 bit value to count 1-bits in.
     * @return the number of 1-bits.
     */
    public static int countOneBits(byte val) {
        // least sig 4 bits
        int count = 0;

        // The mask keeps the index within 0..15, including for negative bytes.
        count += nibbleBitCounts[val & 0x0F];

        // The arithmetic shift copies the sign bit into the high bits, but the mask below discards
        // them. For 0xB4 the counts are 1 + 3 = 4.
        val = (byte) (val >> 4);

        // most sig 4 bits
        count += nibbleBitCounts[val & 0x0F];

        return count;
    }

    /**
     * Sets odd parity on each byte in the range b[offset] to b[offset+7] by
     * adjusting its least significant bit.
     *
     * @param b byte array.
     * @param offset starting point of the 8 bytes you want to set parity for.
     */
    public static void setDESKeyParity(byte[] b, int offset) {
        // The array must hold at least 'offset' + 8 bytes. Flipping the low bit changes the count
        // of ones by one, so an even count becomes odd; for example, 0x03 becomes 0x02 and 0x00
        // becomes 0x01.
        for (int i = 0; i < 8; i++) {
            int count = countOneBits(b[offset + i]);

            // If the number of one bits is not odd, the parity bit needs to be flipped.
            if ((count & 0x01) == 0) {
                // If the least significant bit in b[offset+i] is Set, then need
                // to turn it off
                if ((b[offset + i] & 0x01) == 1) {
                    // The compound assignment narrows the int result back to byte, so only the low
                    // bit changes.
                    b[offset + i] &= 0xFE;
                } else {
                    // least significant bit was 0, need to turn on.
                    b[offset + i] |= 0x01;
                }
            }// else, bit already set to the appropriate value
        }// end setting parity for the 8 bytes
        return;
    }

    /**
     * Sets odd parity on each byte in the range b[offset] to b[offset+23].
     *
     * @param b byte array.
     * @param offset starting point of the 24 bytes you want to set parity for.
     */
    public static void setTripleDESKeyParity(byte[] b, int offset) {
        // The 24 bytes are treated as three consecutive 8-byte keys.
        setDESKeyParity(b, offset);
        setDESKeyParity(b, (offset + 8));
        setDESKeyParity(b, (offset + 16));
        return;
    }

    /**
     * Determines if a BigInteger is an odd number or not.
     */
    public static boolean isOdd(BigInteger a) {
        // BigInteger.and works on two's complement, so negative values such as -3 are also
        // reported as odd.
        return a.and(BigInteger.ONE).equals(BigInteger.ONE);
    }

    /**
     * Determines if two byte arrays are the same by accumulating the XOR of
     * every pair of bytes.
     * <p>
     * All bytes are always compared, so that the result cannot be derived
     * via timing analysis.
     *
     * @param a the first byte array
     * @param b the second byte array
     *
     * @return 'true' if the 'a' value is equal to the specified byte array
     * 'b' and 'false' otherwise
     */
    public static boolean isEqual(byte[] a, byte[] b) {
        if ((a == null) && (b == null)) {
            return true;
        }
        if ((a == null) || (b == null)) {
            return false;
        }
        // Only a length mismatch ends the comparison early; arrays of equal length are always
        // scanned to the end.
        int len = a.length;
        if (b.length != len) {
            return false;
        }

        int signature = 0;
        for (int i = 0; i < len; i++) {
            // OR-ing the XOR of each pair leaves any differing bit set, so a single mismatch
            // anywhere makes the result non-zero.
            signature |= a[i] ^ b[i];
        }

        if (signature == 0)
            return true;
        else
            return false;
    }

    /**
     * Determines if two byte array ranges contain the same content. This method
     * compares the contents designated by
     * <tt>(offsetA, offsetA + rangeLen)</tt> and
     * <tt>(offsetB, offsetB + rangeLen)</tt> respectively. The special case
     * where <tt>rangeLen</tt> is zero simply returns <tt>true</tt>. A thrown
     * <tt>ArrayIndexOutOfBoundsException</tt> occurs if
     * <tt>( (rangeLen < 0) || (offsetA < 0) || (offsetB < 0) )</tt>
     *
     * <p>
     * All bytes of the range are always compared, so that the result cannot be
     * derived via timing analysis.
     *
     * @param byteArrayA the first byte array
     * @param offsetA the starting offset of the range in
     * <tt>byteArrayA</tt>
     * @param byteArrayB the second byte array
     * @param offsetB the starting offset of the range in
     * <tt>byteArrayB</tt>
     * @param rangeLen the size of the byte array range.
     *
     * @return 'true' if the array range values are identical and 'false'
     * otherwise
     *
     * @throws ArrayIndexOutOfBoundsException if
     * <tt>( (rangeLen < 0) || (offsetA < 0) || (offsetB < 0) )</tt>
     */
    public static boolean isEqual(byte[] byteArrayA, int offsetA,
            byte[] byteArrayB, int offsetB, int rangeLen) {

        // Arguments are checked before the empty-range and null cases. A zero range with null
        // arrays therefore returns true, but a negative offset always throws. A range that runs
        // past the end of either array throws from the indexing below.
        if ((rangeLen < 0) || (offsetA < 0) || (offsetB < 0)) {
            throw new ArrayIndexOutOfBoundsException();
        }

        // Special case empty range
        if (rangeLen == 0) {
            return true;
        }

        if ((byteArrayA == null) || (byteArrayB == null)) {
            return false;
        }

        int signature = 0;
        for (int i = 0; i < rangeLen; i++) {
            signature |= byteArrayA[i + offsetA] ^ byteArrayB[i + offsetB];
        }

        if (signature == 0)
            return true;
        else
            return false;
    }
}
