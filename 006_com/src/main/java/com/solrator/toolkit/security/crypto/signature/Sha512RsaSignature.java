/*
 * Registers SHA512/RSA under the sha512 mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public class Sha512RsaSignature extends RsaPkcs1v1_5Signature {
    public Sha512RsaSignature() {
        super(AlgorithmMapping.sha512, "SHA512/RSA", true);
    }
}
