package com.solrator.toolkit.capi;

/**
 * Capi algorithm ids of the algorithms a key is made for: signature, key exchange and data
 * encryption.
 */
public class KeyAlgorithms extends Algorithms {

    KeyAlgorithms(int algId) {
        super(algId);
    }
}
