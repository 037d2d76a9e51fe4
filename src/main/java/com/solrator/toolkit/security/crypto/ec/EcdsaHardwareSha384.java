/*
 * ECDSA signature on a PKCS#11 token whose digest algorithm info is fixed to SHA384.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaHardwareSha384
    extends EcdsaHardwareSignature
{
    EcdsaHardwareSha384() {
        super(DigestAlgorithmInfo.SHA384);
    }
    
}
