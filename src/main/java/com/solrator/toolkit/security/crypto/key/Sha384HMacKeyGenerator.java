package com.solrator.toolkit.security.crypto.key;

/**
 * This JCA <code>KeyGeneratorSpi</code> implementation generates secret keys
 * with uniform random key bytes that can be used as keys for HMAC-SHA-384 and
 * other iterated hash-mac algorithms using the SHA-384 message digest.
 **/
public final class Sha384HMacKeyGenerator extends SecretKeyGenerator {

    /**
     * Default key is 48 bytes (384 bits), the SHA-384 digest size.
     */
    public Sha384HMacKeyGenerator() {
        super(48, "HmacSHA384");
    }

}
