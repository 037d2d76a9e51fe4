/*
 * Passes RsaPkcs1v1_5Signature the name "SHA512withRSA", the flag true and four non-null
 * class-name strings; the constructor is the only member defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Sha512RsaSignature class...
  */
public final class Sha512RsaSignature
	extends RsaPkcs1v1_5Signature
{
	public Sha512RsaSignature()
	{
		super(
				"SHA512withRSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssSha512Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Sha512",
				"com.solrator.toolkit.security.crypto.rsa.RsaSha512Signature",
				"com.solrator.toolkit.security.crypto.rsa.RsaPkcs1v15Sha512SignatureImplKeychain");
	}
	
	
}
