/*
 * Passes a null digest algorithm to the base Keychain ECDSA signer.
 */
package com.solrator.toolkit.security.crypto.ec;

final class EcdsaRawSignatureImplKeychain extends EcdsaSignatureImplKeychain {

	EcdsaRawSignatureImplKeychain() {
		super(null);
	}
}
