/*
 * ECDSA Keychain signer built without a digest; it picks the digest algorithm from the bit size of
 * the key's curve field.
 */
package com.solrator.toolkit.security.crypto.ec;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

final class EcdsaFieldSizeSignatureImplKeychain extends
		EcdsaSignatureImplKeychain {

	EcdsaFieldSizeSignatureImplKeychain() {
		super(null);
	}

	protected void engineInit(final PrivateKey key,
			final AlgorithmParameterSpec params) throws InvalidKeyException {
		// The base init runs first and rejects non-Keychain keys and any non-null parameters
		// before the curve is read.
		super.engineInit(key, params);
		// select the digest algorithm from the field size of the key's curve
		final DigestAlgorithmInfo digestAlgInfo = ECDSASignature
				.selectDigestAlgorithm(domainParams.getCurve().getField().getFieldSize());
		setDigestAlgInfo(digestAlgInfo);
	}
}
