package com.solrator.toolkit.archive;

/**
 * Encapsulates data and method definitions which perform CRC (Cyclic
 * Redundancy Check) calculations.
 * 
 * This implementation uses a look up table for faster CRC computation.
 */
class Crc16 {

    /**
     * Computes the CRC-16 Lookup Table for the given polynomial in order to
     * allow for byte-wise CRC calculation in subsequent operations.
     */
    Crc16(final int crcPolynomial) {
        // Compute the CRC-16 Lookup Table
        int polynomial = (crcPolynomial & 0xFFFF);
        // Each table entry runs eight shift-and-xor steps on its byte value, processing the least
        // significant bit first. Entry 0 is always 0.
        for (int index = 0; index < this.table.length; index++) {
            int v = index;
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            v = (v >> 1) ^ ((v & 1) != 0 ? polynomial : 0);
            this.table[index] = v;
        } // for
    }

    /**
     * Compute the current CRC-16 over the given byte.
     * 
     * @param crc the current CRC-16.
     * @param b the byte to calculate the CRC over.
     * 
     * @return the new CRC-16 with the given byte calculated.
     */
    int updateByte(final int crc,final byte b) {
        int v = (crc & 0xFFFF);
        // The low byte of the CRC is combined with the data byte to choose the table entry while
        // the high byte shifts down. The result is kept to 16 bits.
        return (table[(v & 0xFF) ^ (b & 0xFF)] ^ (v >> 8)) & 0xFFFF;
    } // updateByte

    /**
     * Compute the CRC-16 over the given bytes.
     *
     * @param crc the current CRC-16.
     * @param buffer the byte buffer to calculate the CRC over.
     * @param start the index in the buffer to start at.
     * @param length the length of the buffer to use.
     *
     * @return the new CRC-16 with the data in the buffer calculated.
     *
     * @throws ArrayIndexOutOfBoundsException if the segment lies outside
     *                                        the byte array.
     */
    int updateBytes(
            final int crc,
            final byte[] buffer,
            final int start,
            final int length) {
        // The bounds are checked before any byte is processed. A negative length passes this check
        // and returns the masked input CRC.
        if ((start < 0) || (((start + length) > buffer.length))) {
            throw new ArrayIndexOutOfBoundsException();
        }
        int v = (crc & 0xFFFF);
        for (int idx = 0; idx < length; idx++) {
            v = (table[(v & 0xFF) ^ ((buffer[(idx + start)]) & 0xFF)] ^
                    (v >> 8)) & 0xFFFF;
        } // for
        return v;
    } // updateBytes

    /** The CRC lookup table. */
    private int table[] = new int[256];

}
