/*
 * Keychain ECDSA signer with its digest fixed to SHA-224; verification calls always throw.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class EcdsaSha224SignatureImplKeychain extends
		EcdsaSignatureImplKeychain {

	public EcdsaSha224SignatureImplKeychain() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224);
	}
}
