/*
 * Keychain ECDSA signer with its digest fixed to SHA-384; verification calls always throw.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha384SignatureImplKeychain extends
		EcdsaSignatureImplKeychain {

	public EcdsaSha384SignatureImplKeychain() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384);
	}
}
