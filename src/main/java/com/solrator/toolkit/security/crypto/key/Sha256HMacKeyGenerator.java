package com.solrator.toolkit.security.crypto.key;

/**
 * This JCA <code>KeyGeneratorSpi</code> implementation generates secret keys
 * with uniform random key bytes that can be used as keys for HMAC-SHA-256 and
 * other iterated hash-mac algorithms using the SHA-256 message digest.
 **/
public final class Sha256HMacKeyGenerator extends SecretKeyGenerator {

    /**
     * Default key is 32 bytes (256 bits), the SHA-256 digest size.
     */
    public Sha256HMacKeyGenerator() {
        super(32, "HmacSHA256");
    }

}
