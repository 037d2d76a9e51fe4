package com.solrator.toolkit.capi;

import java.util.HashMap;
import java.util.Map;

/**
 * Capi algorithm ids (ALG_ID). Each id has one instance, so ids compare by identity; forValue
 * returns the instance of an id.
 */
public class Algorithms extends CapiConstants {

    private static final Map<Integer, Algorithms> byValue = new HashMap<Integer, Algorithms>();

    Algorithms(int algId) {
        super(algId);
        synchronized (byValue) {
            if (!byValue.containsKey(algId)) {
                byValue.put(algId, this);
            }
        }
    }

    /**
     * Returns the algorithm of the id, or null for an id no algorithm class here holds.
     */
    public static Algorithms forValue(int algId) {
        // the subclasses register their ids when they are loaded
        HashAlgorithms.CALG_SHA.getValue();
        DataEncryptionAlgorithms.CALG_3DES.getValue();
        KeyExchangeAlgorithms.CALG_RSA_KEYX.getValue();
        SignatureAlgorithms.CALG_RSA_SIGN.getValue();
        synchronized (byValue) {
            return byValue.get(algId);
        }
    }
}
