package com.solrator.toolkit.util;

import java.security.PublicKey;
import java.util.Arrays;

/**
 * Public key helpers.
 */
public final class PublicKeyUtil {

    private PublicKeyUtil() {
    }

    /**
     * Tells whether two public keys are the same key: equal encodings.
     */
    public static boolean checkPublicKeyMatch(PublicKey key1, PublicKey key2) {
        if (key1 == null || key2 == null) {
            return false;
        }
        byte[] encoded1 = key1.getEncoded();
        return encoded1 != null && Arrays.equals(encoded1, key2.getEncoded());
    }
}
