package com.solrator.toolkit.security.crypto.signature;

/**
 * RSA-PSS without digesting ("NONEwithRSAPSS"): the data given is already the digest value.
 */
public final class RsaPssWithNoneSignature
	extends RsaPssSignature
{
	public RsaPssWithNoneSignature()
	{
		super("NONEwithRSAPSS", false);
	}
}
