/*
 * Holds one RSA-OAEP parameter spec for the JCA AlgorithmParameters engine. It is filled either
 * from a spec object or from its DER encoding, and can be read back in either form. A new spec is
 * built from the given one when it is stored and again whenever engineGetParameterSpec returns it.
 */
package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * The RSA-OAEP algorithm parameters (RSAES-OAEP-params), in the ASN.1 DER encoding.
 */
public final class RsaOAEPParameter extends AlgorithmParametersSpi
{
	private RSAOAEPParameterSpec spec;

	protected void engineInit (AlgorithmParameterSpec paramSpec)
                            throws InvalidParameterSpecException
	{
		if (!(paramSpec instanceof RSAOAEPParameterSpec))
			throw new InvalidParameterSpecException ("Parameter must be an RSAOAEPParameterSpec");
		this.spec = new RSAOAEPParameterSpec ((RSAOAEPParameterSpec)paramSpec);
	}

	/**
	 * DER decoding errors are rethrown as IOException, the only checked type this engineInit
	 * declares.
	 */
	protected void engineInit (byte[] params) throws IOException
	{
		try
		{
			this.spec = new RSAOAEPParameterSpec (DerCoder.decode (params));
		}
		catch (CodingException e)
		{
			throw new IOException ("The encoded parameters do not represent DER encoded RSA-OAEP parameters: " + e);
		}
	}

	protected void engineInit (byte[] params, String format) throws IOException
	{
		// A null format counts as the default, and ASN.1 is accepted in any letter case.
		if (format != null && !"ASN.1".equalsIgnoreCase(format))
			throw new IOException ("Only the following encoding formats are supported ['ASN.1']");
		this.engineInit (params);
	}

	protected byte[] engineGetEncoded () throws IOException
	{
		return DerCoder.encode (spec.toASN1Object ());
	}

	protected byte[] engineGetEncoded (String format) throws IOException
	{
		if (format != null && !"ASN.1".equalsIgnoreCase(format))
			throw new IOException ("Only the following encoding formats are supported ['ASN.1']");
		return this.engineGetEncoded ();
	}

	protected <T extends AlgorithmParameterSpec> T engineGetParameterSpec (Class<T> paramSpecClass)
	                                                                       throws InvalidParameterSpecException
	{
		// isAssignableFrom lets callers ask for RSAOAEPParameterSpec or any of its supertypes,
		// such as AlgorithmParameterSpec; a null class is refused before it is used.
		if (paramSpecClass == null || !paramSpecClass.isAssignableFrom (RSAOAEPParameterSpec.class))
			throw new InvalidParameterSpecException ("Cannot convert to class " + paramSpecClass);
		return paramSpecClass.cast (new RSAOAEPParameterSpec (this.spec));
	}

	protected String engineToString ()
	{
		// String.valueOf gives the text null when no init has run yet.
		return String.valueOf (spec);
	}
}
