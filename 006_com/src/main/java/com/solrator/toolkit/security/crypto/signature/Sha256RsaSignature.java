/*
 * Registers SHA256/RSA under the sha256 mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public class Sha256RsaSignature extends RsaPkcs1v1_5Signature {
    public Sha256RsaSignature() {
        super(AlgorithmMapping.sha256, "SHA256/RSA", true);
    }
}
