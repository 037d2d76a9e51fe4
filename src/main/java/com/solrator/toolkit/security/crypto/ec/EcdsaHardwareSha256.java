/*
 * ECDSA signature on a PKCS#11 token whose digest algorithm info is fixed to SHA256.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaHardwareSha256
    extends EcdsaHardwareSignature
{
    EcdsaHardwareSha256() {
        super(DigestAlgorithmInfo.SHA256);
    }
    
}
