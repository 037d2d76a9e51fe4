package com.solrator.toolkit.security.crypto.ec;

/**
 * <p>
 * Raw version of EC DSA.
 * </p>
 */
final class ECDSASignatureRaw extends ECDSASignatureBase {
    ECDSASignatureRaw() {
        // Unlike ECDSASignature, init here sets no digest algorithm.
        super(null);
    }
}
