/*
 * Passes RsaPkcs1v1_5Signature the name "SHA224withRSA", the flag true and four class-name strings
 * with the third null; no other behaviour is defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Sha224RsaSignature class...
  */
public final class Sha224RsaSignature
	extends RsaPkcs1v1_5Signature
{
	public Sha224RsaSignature()
	{
		super(
				"SHA224withRSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssSha224Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Sha224",
				null,
				"com.solrator.toolkit.security.crypto.rsa.RsaPkcs1v15Sha224SignatureImplKeychain");
	}

}
