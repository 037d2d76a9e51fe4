/*
 * Keychain ECDSA signer with its digest fixed to SHA-512; verification calls always throw.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha512SignatureImplKeychain extends
		EcdsaSignatureImplKeychain {

	public EcdsaSha512SignatureImplKeychain() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512);
	}
}
