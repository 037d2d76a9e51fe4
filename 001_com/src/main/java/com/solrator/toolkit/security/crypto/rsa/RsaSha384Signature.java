/*
 * RSA digest signature whose digest algorithm is fixed to SHA-384 through DigestAlgorithmInfo.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaSha384Signature extends RsaDigestSignatureBase {
	RsaSha384Signature() {
		super(DigitalSignatureImpl.DigestAlgorithmInfo.SHA384);
	}
}
