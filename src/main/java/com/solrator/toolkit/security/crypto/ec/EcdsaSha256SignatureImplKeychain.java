/*
 * Keychain ECDSA signer with its digest fixed to SHA-256; verification calls always throw.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha256SignatureImplKeychain extends
		EcdsaSignatureImplKeychain {

	public EcdsaSha256SignatureImplKeychain() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256);
	}
}
