/*
 * Passes RsaPkcs1v1_5Signature the name "SHA1withRSA", the flag true and four non-null class-name
 * strings; no other behaviour is defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Sha1RsaSignature class...
  */
public final class Sha1RsaSignature
	extends RsaPkcs1v1_5Signature
{
	public Sha1RsaSignature()
	{
		super(
				"SHA1withRSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssSha1Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Sha1",
				"com.solrator.toolkit.security.crypto.rsa.RsaSha1Signature",
				"com.solrator.toolkit.security.crypto.rsa.RsaPkcs1v15Sha1SignatureImplKeychain");
	}
}
