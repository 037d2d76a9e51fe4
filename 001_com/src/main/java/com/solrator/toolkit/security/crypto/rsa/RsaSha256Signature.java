/*
 * RSA digest signature whose digest algorithm is fixed to SHA-256 through DigestAlgorithmInfo.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha256Signature extends RsaDigestSignatureBase {
	RsaSha256Signature() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA256);
	}
}
