/*
 * Defines a fixed set of hash algorithm identifiers as shared constants, each passing its numeric
 * id to the Algorithms superclass constructor.
 */
package com.solrator.toolkit.capi;

public final class HashAlgorithms extends Algorithms {

    /**
     * Package-private, so code outside this package can only use the constants below and cannot
     * create new ids.
     */
    HashAlgorithms(int algId) {
        super(algId);
    }

    /**
     * Every id here falls between 0x8001 and 0x800E, but the list is not in numeric order:
     * CALG_HMAC (0x8009) comes before CALG_SSL3_SHAMD5 (0x8008).
     */
    public static final HashAlgorithms CALG_MD2 = new HashAlgorithms(0x00008001);
    public static final HashAlgorithms CALG_MD4 = new HashAlgorithms(0x00008002);
    public static final HashAlgorithms CALG_MD5 = new HashAlgorithms(0x00008003);
    public static final HashAlgorithms CALG_SHA = new HashAlgorithms(0x00008004);
    /**
     * This is an alias, not a new instance. CALG_SHA1 == CALG_SHA holds, so only one object
     * carries 0x8004.
     */
    public static final HashAlgorithms CALG_SHA1 = CALG_SHA;
    public static final HashAlgorithms CALG_MAC = new HashAlgorithms(0x00008005);
    public static final HashAlgorithms CALG_HMAC = new HashAlgorithms(0x00008009);
    public static final HashAlgorithms CALG_SSL3_SHAMD5 = new HashAlgorithms(0x00008008);
    public static final HashAlgorithms CALG_TLS1PRF = new HashAlgorithms(0x0000800A);
    public static final HashAlgorithms CALG_SHA_256 = new HashAlgorithms(0x0000800C);
    public static final HashAlgorithms CALG_SHA_384 = new HashAlgorithms(0x0000800D);
    public static final HashAlgorithms CALG_SHA_512 = new HashAlgorithms(0x0000800E);

}
