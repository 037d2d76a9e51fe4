package com.solrator.toolkit.security.crypto.key;

/**
 * This JCA <code>KeyGeneratorSpi</code> implementation generates secret keys
 * with uniform random key bytes that can be used as keys for HMAC-SHA-224 and
 * other iterated hash-mac algorithms using the SHA-224 message digest.
 **/
public final class Sha224HMacKeyGenerator extends SecretKeyGenerator {

    /**
     * Default key is 28 bytes (224 bits), the SHA-224 digest size.
     */
    public Sha224HMacKeyGenerator() {
        super(28, "HmacSHA224");
    }

}
