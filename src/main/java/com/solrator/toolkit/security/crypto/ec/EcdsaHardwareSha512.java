/*
 * ECDSA signature on a PKCS#11 token whose digest algorithm info is fixed to SHA512.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaHardwareSha512
    extends EcdsaHardwareSignature
{
    EcdsaHardwareSha512() {
        super(DigestAlgorithmInfo.SHA512);
    }
    
}
