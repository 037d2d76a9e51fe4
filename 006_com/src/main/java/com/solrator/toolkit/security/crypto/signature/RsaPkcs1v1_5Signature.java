/*
 * Groups the PKCS #1 v1.5 RSA signatures, passing mapping, name and preference on unchanged.
 */
package com.solrator.toolkit.security.crypto.signature;

public abstract class RsaPkcs1v1_5Signature extends RsaSignature {

    RsaPkcs1v1_5Signature(AlgorithmMapping mapping, String algName, boolean preferSmartCard) {
        super(mapping, algName, preferSmartCard);
    }

}
