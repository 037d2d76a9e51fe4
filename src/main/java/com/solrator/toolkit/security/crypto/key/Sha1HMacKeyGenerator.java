package com.solrator.toolkit.security.crypto.key;

/**
 * This JCA <code>KeyGeneratorSpi</code> implementation generates secret keys
 * with uniform random key bytes that can be used as keys for {@link
 * com.solrator.toolkit.security.crypto.mac.Sha1HMac HMAC-SHA-1} and other
 * iterated hash-mac algorithms using the SHA-1 message digest.
 **/
public final class Sha1HMacKeyGenerator extends SecretKeyGenerator {

    /**
     * Default key is 20 bytes (160 bits), the SHA-1 digest size; engineInit(int, ...) can change
     * it.
     */
    public Sha1HMacKeyGenerator() {
        super(20, "HmacSHA1");
    }

}
