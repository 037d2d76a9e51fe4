/*
 * Registers SHA1/RSA under the sha1 mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public class Sha1RsaSignature extends RsaPkcs1v1_5Signature {
    public Sha1RsaSignature() {
        super(AlgorithmMapping.sha1, "SHA1/RSA", true);
    }
}
