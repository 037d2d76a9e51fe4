/*
 * Keychain ECDSA signer whose digest algorithm is resolved from the parameters supplied at init.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.spec.AlgorithmParameterSpec;

final class EcdsaSpecDigestSignatureImplKeychain extends
		EcdsaSignatureImplKeychain {

	EcdsaSpecDigestSignatureImplKeychain() {
		super(null);
	}

	protected void engineInit(final PrivateKey key,
			final AlgorithmParameterSpec params) throws InvalidKeyException {
		// the digest algorithm is taken from the parameters; the base class accepts none
		final DigitalSignatureImpl.DigestAlgorithmInfo digestAlgInfo = EcdsaSpecifiedSignature.digestInfoFor(true, params);
		// Null is required here because the base init throws for any non-null spec; the digest is
		// resolved before this call.
		super.engineInit(key, null);
		// This is applied only after the base init succeeds, so a rejected key leaves the digest
		// setting unchanged.
		setDigestAlgInfo(digestAlgInfo);
	}
}
