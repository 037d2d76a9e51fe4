/*
 * RSA digest signature whose digest algorithm is fixed to SHA-512 through DigestAlgorithmInfo.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha512Signature extends RsaDigestSignatureBase {
	RsaSha512Signature() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA512);
	}
}
