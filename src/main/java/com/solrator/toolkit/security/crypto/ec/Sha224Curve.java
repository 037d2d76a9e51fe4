/*
 * Fixes the ECDSA signature base to SHA-224 by passing that algorithm info to the superclass
 * constructor.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * {@link EcdsaSignature} with SHA-224.
 */
final class Sha224Curve extends ECDSASignatureBase {
	Sha224Curve() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224);
	}
}
