package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

/**
 * The RSA signature implementation based on SHA1 digests.
 */
final class PssSha1Signature extends PssSignatureBase
{

	/**
	 * Create an RSA signature engine based on SHA1.
	 */
	PssSha1Signature()
	{
		// The digest info and the prefix passed here are both the SHA1 pair.
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA1, SHA1_PREFIX);
	}

} // end of PssSha1Signature
