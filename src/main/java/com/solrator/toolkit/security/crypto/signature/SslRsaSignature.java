/*
 * Passes RsaSignature, not the PKCS#1 v1.5 base, the name "SSL/RSA", the flag true and four
 * non-null class-name strings; no other behaviour is defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the SslRsaSignature class...
 
 */
public final class SslRsaSignature
	extends RsaSignature
{
	public SslRsaSignature()
	{
		super(
				"SSL/RSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.RsaSsl3Md5Sha1",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Ssl3ShaMd5",
				"com.solrator.toolkit.security.crypto.rsa.RsaSsl3ShaMd5Signature",
				"com.solrator.toolkit.security.crypto.rsa.RsaSslSignatureImplKeychain");
	}
}
