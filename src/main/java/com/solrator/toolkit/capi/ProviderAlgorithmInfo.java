package com.solrator.toolkit.capi;

import com.solrator.toolkit.exceptions.CapiException;

/**
 * This class represents information about an algorithm supported by a
 * security provider.
 */
public class ProviderAlgorithmInfo {

	private int algId = 0;
	private String algorithmType = null;
	private int defaultLen = 0;
	private int minLen = 0;
	private int maxLen = 0;
	private int protocols = 0;
	private String name = null;
	private String longName = null;

	/**
	 * String indicating that the algorithm type is unknown
	 */
	public static final String ALG_TYPE_UNKNOWN = "Unknown";

	/**
	 * String indicating that the algorithm type is Message Encryption
	 */
	public static final String ALG_TYPE_MSG_ENCRYPT = "Message Encryption";

	/**
	 * String indicating that the algorithm type is Signature
	 */
	public static final String ALG_TYPE_SIGNATURE = "Signature";

	/**
	 * String indicating that the algorithm type is Key Exchange
	 */
	public static final String ALG_TYPE_KEY_EXCHANGE = "Key Exchange";

	/**
	 * String indicating that the algorithm type is Hash
	 */
	public static final String ALG_TYPE_HASH = "Hash";

	/**
	 * String indicating that the algorithm type is Encrypt
	 */
	public static final String ALG_TYPE_DATA_ENCRYPT = "Encrypt";

	/**
	 * This is the fixed record size: six 4-byte ints (24), a 20-byte name field, a 4-byte
	 * long-name length and a 40-byte long-name field, for 24 + 20 + 4 + 40 = 88.
	 */
	private static final int INFO_SIZE = 88;

	/**
	 * A string representing the algorithm type
	 * @return The alg type value specifying the type
	 */
	public String getAlgorithmType() {
		return algorithmType;
	}

	/**
	 * An int indicating the protocols supported
	 * @return The protocol value
	 */
	public int getProtocols() {
		return protocols;
	}

	/**
	 * A string indicating the name of the algorithm
	 * @return The alg name represented in a string
	 */
	public String getName() {
		return name;
	}

	/**
	 * An int indicating the minimum length of the algorithm
	 * @return The minimum length value
	 */
	public int getMinLen() {
		return minLen;
	}

	/**
	 * An int indicating the maximum length of the algorithm
	 * @return The maximum length value
	 */
	public int getMaxLen() {
		return maxLen;
	}

	/**
	 * An int indicating the default length of the algorithm
	 * @return The default length value
	 */
	public int getDefaultLen() {
		return defaultLen;
	}

	/**
	 * A string indicating the long name of the algorithm
	 * @return The long name representation of the algorithm
	 */
	public String getLongName() {
		return longName;
	}

	/**
	 * Obtain the algorithm id as an integer.
	 * 
	 * @return The Algorithm ID in integer form
	 */
	public int getAlgIdAsInt() {
		return algId;
	}
    /**
     * An Algorithms enumerator indicating the algorithm
     * @return type Algorithms - The Algorithms type
     */
    public Algorithms getAlgId() {
        // The enumerator is recomputed from the stored int on every call, not cached.
        return Algorithms.forValue(algId);
    }

	/**
	 * The record must be exactly INFO_SIZE bytes, or a CapiException is thrown. A null array fails
	 * at the length check with a NullPointerException.
	 */
	ProviderAlgorithmInfo(byte [] info) throws CapiException
	{
		if (info.length != INFO_SIZE) {
			throw new CapiException("Bad array passed to ProviderAlgorithmInfo constructor");
		}
		int offset = 0;
		algId = CapiConstants.readInt(info, offset);
		offset += 4;
		defaultLen = CapiConstants.readInt(info, offset);
		offset += 4;
		minLen = CapiConstants.readInt(info, offset);
		offset += 4;
		maxLen = CapiConstants.readInt(info, offset);
		offset += 4;
		protocols = CapiConstants.readInt(info, offset);
		offset += 4;
		int nameLen = CapiConstants.readInt(info, offset);
		offset += 4;
		// The length counts the trailing NUL, so nameLen 5 gives a 4-character name. nameLen 0
		// makes the count -1, and the String constructor throws. Bytes are decoded with the
		// platform default charset.
		name = new String(info, offset, nameLen - 1);
		// The offset moves past the whole fixed 20-byte field, whatever the name's actual length.
		offset += 20;
		int longNameLen = CapiConstants.readInt(info, offset);
		offset += 4;
		// Like the name, the long name drops its terminating NUL. It starts at offset 48 and may
		// run to the end of the 88-byte record.
		longName = new String(info, offset, longNameLen - 1);
		// Only the class bits of the id decide the type. Any class not listed becomes
		// ALG_TYPE_UNKNOWN instead of raising an error.
		switch (CapiConstants.getAlgorithmClass(algId)) {
			//you may want to verify whether this constructor is capable
			//of handling additional algorithm types
			case CapiConstants.ALG_CLASS_SIGNATURE: // signature class
				algorithmType = ALG_TYPE_SIGNATURE;
				break;
			case CapiConstants.ALG_CLASS_MSG_ENCRYPT: // message encryption class
				algorithmType = ALG_TYPE_MSG_ENCRYPT;
				break;
			case CapiConstants.ALG_CLASS_DATA_ENCRYPT: // data encryption class
				algorithmType = ALG_TYPE_DATA_ENCRYPT;
				break;
			case CapiConstants.ALG_CLASS_HASH: // hash class
				algorithmType = ALG_TYPE_HASH;
				break;
			case CapiConstants.ALG_CLASS_KEY_EXCHANGE: // key exchange class
				algorithmType = ALG_TYPE_KEY_EXCHANGE;
				break;
			default:
				algorithmType = ALG_TYPE_UNKNOWN;
				break;
		}
	}
}
