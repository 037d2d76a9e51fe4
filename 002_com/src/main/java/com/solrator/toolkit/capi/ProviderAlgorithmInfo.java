/*
 * Parses one fixed 88-byte record that describes an algorithm supported by a provider. It holds
 * the id, three key lengths, protocol flags and two names, and the algorithm is then classified
 * from the class bits of its id. The getters only return what the constructor stored.
 */
package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * This class contains information regarding an algorithm supported by a provider
 */
public class ProviderAlgorithmInfo {
    private int algId = 0;
    private int defaultLen = 0;
    private int minLen = 0;
    private int maxLen = 0;
    private int protocols = 0;
    private String name = null;
    private String longName = null;
    private String algorithmType = null;

    private static final int expectedLength = 88;

    public static final String ALG_TYPE_DATA_ENCRYPT = "Encrypt";
    public static final String ALG_TYPE_HASH = "Hash";
    public static final String ALG_TYPE_KEY_EXCHANGE = "Key Exchange";
    public static final String ALG_TYPE_SIGNATURE = "Signature";
    public static final String ALG_TYPE_MSG_ENCRYPT = "Message Encryption";
    public static final String ALG_TYPE_UNKNOWN = "Unknown";

    ProviderAlgorithmInfo(byte[] buffer) throws CapiException {

        // Layout by offset: algId at 0, defaultLen at 4, minLen at 8, maxLen at 12, protocols at
        // 16, name length at 20, name bytes at 24 to 43, long name length at 44, long name bytes
        // at 48 to 87. Since 48 + 40 = 88, any other length is rejected.
        if (buffer.length != expectedLength) {
            throw new CapiException("Bad array passed to ProviderAlgorithmInfo constructor");
        }

        int currentOffset = 0;

        algId = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;

        defaultLen = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;

        minLen = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;

        maxLen = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;

        protocols = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;

        int nameLen = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;
        // Decodes nameLen - 1 bytes with the platform default charset, leaving out the last
        // counted byte; a nameLen of 0 gives a length of -1 and the String constructor throws
        // IndexOutOfBoundsException.
        name = new String(buffer, currentOffset, nameLen - 1);
        // The offset moves by the fixed 20-byte field, not by nameLen, so the long name length is
        // always read at offset 24 + 20 = 44.
        currentOffset += 20; // name is MAX_ALG_NAME long.

        int longNameLen = CapiConstants.readInt(buffer, currentOffset);
        currentOffset += 4;
        longName = new String(buffer, currentOffset, longNameLen - 1);

        // algorithm class bits of the ALG_ID
        switch (CapiConstants.getAlgClass(algId)) {
            // In hex the cases are 0x6000, 0x8000, 0xA000, 0x2000 and 0x4000; any other class
            // value, including zero, gives ALG_TYPE_UNKNOWN.
            case 24576:
                algorithmType = ALG_TYPE_DATA_ENCRYPT;
                break;
            case 32768:
                algorithmType = ALG_TYPE_HASH;
                break;
            case 40960:
                algorithmType = ALG_TYPE_KEY_EXCHANGE;
                break;
            case 8192:
                algorithmType = ALG_TYPE_SIGNATURE;
                break;
            case 16384:
                algorithmType = ALG_TYPE_MSG_ENCRYPT;
                break;
            default:
                algorithmType = ALG_TYPE_UNKNOWN;
                break;
        }
    }

    public Algorithms getAlgId() {
        return Algorithms.intToAlgorithms(algId);
    }

    /**
     * getAlgId converts on every call, while this returns the stored int exactly as read from the
     * buffer.
     */
    public int getAlgIdAsInt() {
        return algId;
    }

    public String getLongName() {
        return longName;
    }

    public int getDefaultLen() {
        return defaultLen;
    }

    public int getMaxLen() {
        return maxLen;
    }

    public int getMinLen() {
        return minLen;
    }

    public String getName() {
        return name;
    }

    public int getProtocols() {
        return protocols;
    }

    public String getAlgorithmType() {
        return algorithmType;
    }

}
