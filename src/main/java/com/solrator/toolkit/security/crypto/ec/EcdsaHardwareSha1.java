/*
 * ECDSA signature on a PKCS#11 token whose digest algorithm info is fixed to SHA1.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaHardwareSha1
    extends EcdsaHardwareSignature
{
    EcdsaHardwareSha1() {
        super(DigestAlgorithmInfo.SHA1);
    }
    
}
