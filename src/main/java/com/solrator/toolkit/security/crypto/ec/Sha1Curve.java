/*
 * Fixes the ECDSA signature base to the SHA-1 digest by passing that algorithm info to the
 * superclass constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link com.solrator.toolkit.security.crypto.ec.EcdsaSignature} with SHA-1.
 */
final class Sha1Curve extends ECDSASignatureBase {
	Sha1Curve() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1);
	}
}
