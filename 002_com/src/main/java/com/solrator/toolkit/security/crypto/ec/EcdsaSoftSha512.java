/*
 * Software ECDSA signature whose digest algorithm info is fixed to SHA512.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaSoftSha512
    extends EcdsaSoftSignature
{
    EcdsaSoftSha512() {
        super(DigestAlgorithmInfo.SHA512);
    }
    
}
