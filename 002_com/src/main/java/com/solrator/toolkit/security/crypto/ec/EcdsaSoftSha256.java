/*
 * Software ECDSA signature whose digest algorithm info is fixed to SHA256.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaSoftSha256
    extends EcdsaSoftSignature
{
    EcdsaSoftSha256() {
        super(DigestAlgorithmInfo.SHA256);
    }
    
}
