/*
 * ECDSA signature engine fixed to SHA-512 by handing that digest information to the shared base
 * constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl.DigestAlgorithmInfo;

final class EcdsaSha512Signature extends ECDSASignatureBase {
    EcdsaSha512Signature() {
        super(DigestAlgorithmInfo.SHA512);
    }
}
