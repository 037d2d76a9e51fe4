/*
 * RSA digest signature set up with the SSL3_SHAMD5 digest info from DigitalSignatureImpl.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.exceptions.CapiException;
import com.solrator.toolkit.security.crypto.digest.CapiDigest;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSslMd5Sha1Signature extends RsaDigestSignatureBase {
	RsaSslMd5Sha1Signature() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SSL3_SHAMD5);
	}

	/**
	 * Returns the CAPI digest's output exactly as digest() gives it.
	 */
	protected byte[] engineDigestUsingCapiDigest(CapiDigest digest) throws CapiException {
		return digest.digest();
	}
}
