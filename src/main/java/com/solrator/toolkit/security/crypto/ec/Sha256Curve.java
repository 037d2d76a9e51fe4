/*
 * Fixes the ECDSA signature base to SHA-256 by passing that algorithm info to the superclass
 * constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link EcdsaSignature} with SHA-256.
 */
final class Sha256Curve extends ECDSASignatureBase {
	Sha256Curve() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256);
	}
}
