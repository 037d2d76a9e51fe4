/*
 * Registers MD5/RSA under the md5 mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public class Md5RsaSignature extends RsaPkcs1v1_5Signature {
    public Md5RsaSignature() {
        super(AlgorithmMapping.md5, "MD5/RSA", true);
    }
}
