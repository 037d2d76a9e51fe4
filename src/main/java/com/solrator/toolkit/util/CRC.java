package com.solrator.toolkit.util;

/**
 * CRC-16 (CCITT polynomial x^16 + x^12 + x^5 + 1, initial value 0xFFFF) over a byte array, as
 * used to detect changes to the entries of the certificate cache archive.
 */
public class CRC {

    /**
     * Returns the 16-bit CRC of the given bytes.
     */
    public int calculateCRC(byte[] data) {
        int crc = 0xFFFF;
        for (int i = 0; i < data.length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
