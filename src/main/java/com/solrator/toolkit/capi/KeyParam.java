package com.solrator.toolkit.capi;

/** 
 * Parameters for CryptGetKeyParam, CryptSetKeyParam and CryptDeriveKey
 * 
 */
public final class KeyParam extends CapiConstants {
	/**
	 * The package-private constructor limits new parameter ids to this package.
	 */
	KeyParam(int value) { super(value); }

	/**
	 * Each number is the native parameter id passed to the CAPI key-parameter calls, so changing
	 * one makes a call read or set a different parameter. No constant uses 35.
	 */
	public static final KeyParam
		KP_IV = new KeyParam(1),  // Initialization vector 
		KP_SALT = new KeyParam(2),  // Salt value
		KP_PADDING = new KeyParam(3), // Padding values 
		KP_MODE = new KeyParam(4), // Mode of the cipher 
		KP_MODE_BITS = new KeyParam(5), // Number of bits to feedback 
		KP_PERMISSIONS = new KeyParam(6), // Key permissions DWORD 
		KP_ALGID = new KeyParam(7), // Key algorithm 
		KP_BLOCKLEN = new KeyParam(8), // Block size of the cipher 
		KP_KEYLEN = new KeyParam(9), // Length of key in bits 
		KP_SALT_EX = new KeyParam(10), // Length of salt in bytes 
		KP_P = new KeyParam(11), // DSS/Diffie-Hellman P value 
		KP_G = new KeyParam(12), // DSS/Diffie-Hellman G value 
		KP_Q = new KeyParam(13), // DSS Q value 
		KP_X = new KeyParam(14), // Diffie-Hellman X value 
		KP_Y = new KeyParam(15), // Diffie-Hellman Y value 
		KP_RA = new KeyParam(16), // Fortezza RA value 
		KP_RB = new KeyParam(17), // Fortezza RB value 
		KP_INFO = new KeyParam(18), // for putting information into an RSA envelope 
		KP_EFFECTIVE_KEYLEN = new KeyParam(19),// setting and getting RC2 effective key length 
		KP_SCHANNEL_ALG = new KeyParam(20),  // for setting the Secure Channel algorithms 
		KP_CLIENT_RANDOM = new KeyParam(21),   // for setting the Secure Channel client random data 
		KP_SERVER_RANDOM = new KeyParam(22),   // for setting the Secure Channel server random data 
		KP_RP = new KeyParam(23),
		KP_PRECOMP_MD5 = new KeyParam(24),
		KP_PRECOMP_SHA = new KeyParam(25),
		KP_CERTIFICATE = new KeyParam(26), // for setting Secure Channel certificate data (PCT1)
		KP_CLEAR_KEY = new KeyParam(27), // for setting Secure Channel clear key data (PCT1)
		KP_PUB_EX_LEN = new KeyParam(28),
		KP_PUB_EX_VAL = new KeyParam(29),
		KP_KEYVAL = new KeyParam(30),
		KP_ADMIN_PIN = new KeyParam(31),
		KP_KEYEXCHANGE_PIN = new KeyParam(32),
		KP_SIGNATURE_PIN = new KeyParam(33),
		KP_PREHASH = new KeyParam(34),
		KP_OAEP_PARAMS = new KeyParam(36), //for setting RSA-OAEP parameters
		KP_CMS_KEY_INFO = new KeyParam(37),
		KP_CMS_DH_KEY_INFO = new KeyParam(38),
		KP_PUB_PARAMS = new KeyParam(39),
		KP_VERIFY_PARAMS = new KeyParam(40),
		KP_HIGHEST_VERSION = new KeyParam(41);
}
