/*
 * Software ECDSA signature whose digest algorithm info is fixed to SHA384.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaSoftSha384
    extends EcdsaSoftSignature
{
    EcdsaSoftSha384() {
        super(DigestAlgorithmInfo.SHA384);
    }
    
}
