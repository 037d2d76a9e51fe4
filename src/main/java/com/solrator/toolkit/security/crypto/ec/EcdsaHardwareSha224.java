/*
 * ECDSA signature on a PKCS#11 token whose digest algorithm info is fixed to SHA224.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaHardwareSha224
    extends EcdsaHardwareSignature
{
    EcdsaHardwareSha224() {
        super(DigestAlgorithmInfo.SHA224);
    }
    
}
