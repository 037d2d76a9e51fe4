package com.solrator.toolkit.security.crypto.signature;

/**
 * RSA-PSS ("RSAPSS"): the data is digested with the hash algorithm named in the RSA-PSS
 * parameters.
 */
public final class RsaPssWithDigestSignature
	extends RsaPssSignature
{
	public RsaPssWithDigestSignature()
	{
		super("RSAPSS", true);
	}
}
