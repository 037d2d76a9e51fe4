/*
 * Passes RsaPkcs1v1_5Signature the name "MD5/RSA", the flag true and four class-name strings, only
 * the last one null; no other behaviour is defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Md5RsaSignature class...
 */
public final class Md5RsaSignature
	extends RsaPkcs1v1_5Signature
{
	public Md5RsaSignature()
	{
		super(
				"MD5/RSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssMd5Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Md5",
				"com.solrator.toolkit.security.crypto.rsa.RsaMd5Signature",
				null);
	}
	
}
