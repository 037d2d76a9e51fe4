package com.solrator.toolkit.pkcs11;

/**
 * Class to hold the list of mechanisms a PKCS#11 token supports.
 */

public class MechanismList {
    // the mechanism types, filled by the native library
    private long[] m_mechanisms = new long[0];


    // there are no public constructors for this class
    MechanismList() {
    }

    // checks to see if a mechanism is supported
    public boolean hasMechanism(long mechanism) {
        for (int i = 0; i < m_mechanisms.length; i++) {
            if (m_mechanisms[i] == mechanism) return true;
        }
        return false;
    }

    // the PKCS#11 name of a mechanism code, or its hexadecimal value for codes not listed here
    public static String getMechanismName(long mechanism) {
        for (int i = 0; i < NAMES.length; i += 2) {
            if (((Long) NAMES[i]).longValue() == mechanism) return (String) NAMES[i + 1];
        }
        return "0x" + Long.toHexString(mechanism);
    }

    private static final Object[] NAMES = {
        0x0L, "CKM_RSA_PKCS_KEY_PAIR_GEN", 0x1L, "CKM_RSA_PKCS", 0x3L, "CKM_RSA_X_509",
        0x6L, "CKM_SHA1_RSA_PKCS", 0x9L, "CKM_RSA_PKCS_OAEP", 0xdL, "CKM_RSA_PKCS_PSS",
        0x40L, "CKM_SHA256_RSA_PKCS", 0x10L, "CKM_DSA_KEY_PAIR_GEN", 0x11L, "CKM_DSA",
        0x12L, "CKM_DSA_SHA1", 0x131L, "CKM_DES3_KEY_GEN", 0x132L, "CKM_DES3_ECB",
        0x133L, "CKM_DES3_CBC", 0x136L, "CKM_DES3_CBC_PAD", 0x221L, "CKM_SHA_1_HMAC",
        0x251L, "CKM_SHA256_HMAC", 0x261L, "CKM_SHA384_HMAC", 0x271L, "CKM_SHA512_HMAC",
        0x1040L, "CKM_EC_KEY_PAIR_GEN", 0x1041L, "CKM_ECDSA", 0x1080L, "CKM_AES_KEY_GEN",
        0x1081L, "CKM_AES_ECB", 0x1082L, "CKM_AES_CBC", 0x1085L, "CKM_AES_CBC_PAD",
    };
}
