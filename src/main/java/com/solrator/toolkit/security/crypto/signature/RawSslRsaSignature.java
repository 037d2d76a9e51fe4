/*
 * Passes RsaSignature the name "NONEwithRSA" with the flag false, unlike its sibling classes, plus
 * four non-null class-name strings; no other behaviour is defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the RawSslRsaSignature class...
  */
public final class RawSslRsaSignature
	extends RsaSignature
{
	public RawSslRsaSignature()
	{
		super(
				"NONEwithRSA",
				false,
				"com.solrator.toolkit.security.crypto.rsa.RawRsaSignature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Raw",
				"com.solrator.toolkit.security.crypto.rsa.RsaSsl3ShaMd5CapiSignature",
				"com.solrator.toolkit.security.crypto.rsa.RsaNoDigestSignatureImplKeychain");
	}
}
