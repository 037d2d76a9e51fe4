package com.solrator.toolkit.util;

/**
 * Computes the 16-bit CRC (Cyclic Redundancy Check) that protects entries written to disk, such
 * as those of the certificate cache. The bits of each byte are taken least significant first, with
 * the polynomial the archive's checksum uses and a start value of 0.
 */
public class CRC {

    private static final int POLYNOMIAL = 33796;

    /**
     * Returns the CRC of the data, in the low 16 bits.
     */
    public int calculateCRC(byte[] data) {
        int crc = 0;
        for (int i = 0; i < data.length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc >> 1) ^ ((crc & 1) != 0 ? POLYNOMIAL : 0);
            }
        }
        return crc;
    }
}
