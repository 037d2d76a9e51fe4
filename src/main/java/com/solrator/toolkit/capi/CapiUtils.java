/*
 * Static helpers convert values to and from fixed-width fields at given offsets of a caller-owned
 * array, without bounds checks, so a field past the array end throws an index exception. The
 * big-number methods without a flag delegate to their flagged forms with little-endian order.
 */
package com.solrator.toolkit.capi;

import java.math.BigInteger;

/**
 * Reads and writes the fields of Capi key blobs: 32-bit integers and big numbers little-endian
 * (most blobs), or big-endian where the caller says so.
 */
final class CapiUtils {

    private CapiUtils() {
    }

    static int getInt(byte[] b, int offset) {
        // Masking with 0xFF stops sign extension; bytes 01 02 00 00 give 0x0201 = 513.
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8 | (b[offset + 2] & 0xFF) << 16 | (b[offset + 3] & 0xFF) << 24;
    }

    static void putInt(byte[] b, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (value >>> (8 * i));
        }
    }

    static void putBytes(byte[] b, int offset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, b, offset, length);
    }

    /** Writes the magnitude of value in length bytes, little-endian. */
    static void encodeBigInteger(byte[] b, int offset, int length, BigInteger value) {
        encodeBigInteger(b, offset, length, value, true);
    }

    static void encodeBigInteger(byte[] b, int offset, int length, BigInteger value, boolean littleEndian) {
        byte[] magnitude = value.toByteArray();
        // toByteArray prepends a zero sign byte when the top bit is set, so 255 gives 00 FF;
        // skipping it lets 255 fit in one byte.
        int start = (magnitude.length > 1 && magnitude[0] == 0) ? 1 : 0;
        int n = magnitude.length - start;
        if (n > length) {
            throw new IllegalArgumentException("The value does not fit in " + length + " bytes");
        }
        for (int i = 0; i < length; i++) {
            // Magnitude bytes are taken from the least significant end and zero-padded, so 513 in
            // four bytes writes 01 02 00 00, or 00 00 02 01 big-endian.
            byte v = (i < n) ? magnitude[magnitude.length - 1 - i] : 0;
            b[offset + (littleEndian ? i : length - 1 - i)] = v;
        }
    }

    /** Reads an unsigned value of length bytes, little-endian. */
    static BigInteger decodeBigInteger(byte[] b, int offset, int length) {
        return decodeBigInteger(b, offset, length, true);
    }

    static BigInteger decodeBigInteger(byte[] b, int offset, int length, boolean littleEndian) {
        byte[] magnitude = new byte[length];
        for (int i = 0; i < length; i++) {
            magnitude[i] = littleEndian ? b[offset + length - 1 - i] : b[offset + i];
        }
        // Signum 1 keeps the result non-negative even when the top byte is 0x80 or above.
        return new BigInteger(1, magnitude);
    }

    static byte[] reverseArray(byte[] b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            r[i] = b[b.length - 1 - i];
        }
        return r;
    }
}
