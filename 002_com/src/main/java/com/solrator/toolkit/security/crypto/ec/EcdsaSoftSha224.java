/*
 * Software ECDSA signature whose digest algorithm info is fixed to SHA224.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaSoftSha224
    extends EcdsaSoftSignature
{
    EcdsaSoftSha224() {
        super(DigestAlgorithmInfo.SHA224);
    }
    
}
