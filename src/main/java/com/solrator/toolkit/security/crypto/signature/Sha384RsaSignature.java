/*
 * Passes RsaPkcs1v1_5Signature the name "SHA384withRSA", the flag true and four non-null
 * class-name strings; the constructor is the only member defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Sha384RsaSignature class...
  */
public final class Sha384RsaSignature
		extends RsaPkcs1v1_5Signature
{
	public Sha384RsaSignature()
	{
		super(
				"SHA384withRSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssSha384Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Sha384",
				"com.solrator.toolkit.security.crypto.rsa.RsaSha384Signature",
				"com.solrator.toolkit.security.crypto.rsa.RsaPkcs1v15Sha384SignatureImplKeychain");
	}
	
	
}
