/*
 * Fixes the ECDSA signature base to SHA-384 by passing that algorithm info to the superclass
 * constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link EcdsaSignature} with SHA-384.
 */
final class Sha384Curve extends ECDSASignatureBase {
	Sha384Curve() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384);
	}
}
