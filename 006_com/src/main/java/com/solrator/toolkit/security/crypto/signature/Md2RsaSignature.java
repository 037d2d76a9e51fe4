/*
 * Registers MD2/RSA under the md2 mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public class Md2RsaSignature extends RsaPkcs1v1_5Signature {
    public Md2RsaSignature() {
        super(AlgorithmMapping.md2, "MD2/RSA", true);
    }
}
