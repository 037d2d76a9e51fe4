/*
 * Keychain RSA PKCS#1 v1.5 signer with SHA-1 fixed as its digest algorithm; verification calls
 * always throw.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;

final class RsaPkcs1v15Sha1SignatureImplKeychain extends RsaPkcs1v1_5SignatureImplKeychain
{
	
	RsaPkcs1v15Sha1SignatureImplKeychain() { super( DigitalSignatureImpl.DigestAlgorithmInfo.SHA1 ); }

}
