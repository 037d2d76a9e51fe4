/*
 * Keychain ECDSA signer with its digest fixed to SHA-1; verification calls always throw.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha1SignatureImplKeychain extends EcdsaSignatureImplKeychain {

	EcdsaSha1SignatureImplKeychain() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1);
	}
}
