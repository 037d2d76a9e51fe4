/*
 * Software ECDSA signature whose digest algorithm info is fixed to SHA1.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaSoftSha1
    extends EcdsaSoftSignature
{
    EcdsaSoftSha1() {
        super(DigestAlgorithmInfo.SHA1);
    }
    
}
