/*
 * Passes RsaPkcs1v1_5Signature the name "MD2withRSA", the flag true and four class-name slots, the
 * last two null; no other behaviour is defined here.
 */
package com.solrator.toolkit.security.crypto.signature;

/**
 * Concrete implementation of the Md2RsaSignature class...
  */
public final class Md2RsaSignature
    extends RsaPkcs1v1_5Signature
{
	public Md2RsaSignature()
	{
		super(
				"MD2withRSA",
				true,
				"com.solrator.toolkit.security.crypto.rsa.PssMd2Signature",
				"com.solrator.toolkit.security.crypto.rsa.AbstractRsaPkcs11Signature$Md2",
				null,
				null);
	}
}
