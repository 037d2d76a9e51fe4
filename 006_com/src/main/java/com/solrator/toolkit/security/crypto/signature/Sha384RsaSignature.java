/*
 * Registers SHA384/RSA under the sha384 mapping with preferSmartCard true.
 */
package com.solrator.toolkit.security.crypto.signature;

public class Sha384RsaSignature extends RsaPkcs1v1_5Signature {
    public Sha384RsaSignature() {
        super(AlgorithmMapping.sha384, "SHA384/RSA", true);
    }
}
