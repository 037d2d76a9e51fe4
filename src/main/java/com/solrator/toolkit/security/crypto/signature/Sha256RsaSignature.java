/*
 * Passes RsaPkcs1v1_5Signature the name "SHA256withRSA", the flag true and four non-null
 * class-name strings; the constructor is the only member defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Sha256RsaSignature class...
 */
public final class Sha256RsaSignature
	extends RsaPkcs1v1_5Signature
{
	public Sha256RsaSignature()
	{
		super(
				"SHA256withRSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssSha256Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Sha256",
				"com.solrator.toolkit.security.crypto.rsa.RsaSha256Signature",
				"com.solrator.toolkit.security.crypto.rsa.RsaPkcs1v15Sha256SignatureImplKeychain");
	}
	
	
}
