package com.solrator.toolkit.security.crypto.key;

/**
 * This JCA <code>KeyGeneratorSpi</code> implementation generates secret keys
 * with uniform random key bytes that can be used as keys for HMAC-SHA-512 and
 * other iterated hash-mac algorithms using the SHA-512 message digest.
 **/
public final class Sha512HMacKeyGenerator extends SecretKeyGenerator {

    /**
     * Default key is 64 bytes (512 bits), the SHA-512 digest size.
     */
    public Sha512HMacKeyGenerator() {
        super(64, "HmacSHA512");
    }
}
