package com.solrator.toolkit.security.crypto.key;

/**
 * This <code>SecretKey</code> generator implementation generates secret keys
 * with uniform random key bytes that can be used as keys for {@link
 * com.solrator.toolkit.security.crypto.mac.Md5HMac MD5-HMac} and other iterated
 * hash-mac algorithms using the MD5 message digest.  This class also may be
 * used to generate 128-bit keys suitable for use in Symmetric Ciphers (such as
 * <code>Rijndael</code>).
 **/
public final class Md5HMacKeyGenerator extends SecretKeyGenerator {

    /**
     * Default key is 16 bytes (128 bits), the MD5 digest size, which also fits 128-bit symmetric
     * ciphers.
     */
    public Md5HMacKeyGenerator() {
        super(16, "HmacMD5");
    }

}
