package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * The RSA signature implementation based on SHA224 digests.
 */
final class PssSha224Signature extends PssSignatureBase
{
	/**
	 * Create an RSA signature engine based on SHA224.
	 */
	PssSha224Signature()
	{
		// The digest info and the prefix passed here are both the SHA224 pair.
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA224, SHA224_PREFIX);
	}

} // end of PssSha224Signature
