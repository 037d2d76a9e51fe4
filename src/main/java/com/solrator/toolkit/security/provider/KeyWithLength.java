package com.solrator.toolkit.security.provider;

/**
 * A key that knows its length in bits (the modulus of an RSA key, the prime of a DSA key, the
 * field of an EC key, the value of a symmetric key).
 */
public interface KeyWithLength {

    /** The length of the key in bits. */
    int getKeyLength();
}
