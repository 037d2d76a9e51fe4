/*
 * Base for RSA-PSS signatures. It fixes the verifier and PKCS#11 class names handed to
 * RsaSignature, while each subclass supplies only the algorithm name and whether a message digest
 * is required. It returns one shared default spec, rejects any spec that is not an
 * RsaPssParameterSpec, and turns accepted specs into opaque AlgorithmParameters from the Entrust
 * provider.
 */
package com.solrator.toolkit.security.crypto.signature;

import com.solrator.toolkit.exceptions.EntrustLogicError;
import com.solrator.toolkit.exceptions.EntrustProviderMissingException;
import com.solrator.toolkit.exceptions.EntrustProviderTamperedException;
import com.solrator.toolkit.security.crypto.rsa.RsaPssParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * RSA-PSS signature that only accepts RsaPssParameterSpec parameters.
 */
public abstract class RsaPssSignature
    extends RsaSignature
{
	/**
	 * This single instance is returned to every caller.
	 */
	private static final RsaPssParameterSpec defaultParameterSpec = new RsaPssParameterSpec();

	/**
	 * Package-private, so only classes in this package can extend it.
	 */
	RsaPssSignature(
		String algorithm,
		boolean requiresMessageDigest)
	{
		// Every subclass gets the same two implementation class names, and the last two slots are
		// left null.
		super(
			algorithm,
			requiresMessageDigest,
			"com.solrator.toolkit.security.crypto.rsa.RsaPssVerifier",
			"com.solrator.toolkit.security.crypto.rsa.RsaPssPkcs11Signature",
			null,
			null);
	}

	protected final AlgorithmParameterSpec generateDefaultParameters()
	{
		return defaultParameterSpec;
	}

	protected final void assertParametersValid(
		AlgorithmParameterSpec params
	) throws InvalidAlgorithmParameterException {
		// Because instanceof is used, subclasses of RsaPssParameterSpec are accepted as well.
		if (!(params instanceof RsaPssParameterSpec))
			throw new InvalidAlgorithmParameterException(
					"Unsupported RSA-PSS parameter specification; This " +
					"RSA-PSS algorithm implementation only supports the " +
					"following RSA-PSS algorithm parameter specifications: " +
					"['" +
					RsaPssParameterSpec.class.getName() +
					"'], " +
					"found: '" +
					params.getClass().getName() +
					"'");
	}

	protected final AlgorithmParameters toAlgorithmParameters(
		AlgorithmParameterSpec params
	) {
		// Null parameters yield null rather than an error.
		if (params == null)
			return null;

		AlgorithmParameters algParams = null;
		// Requires the Entrust provider; a missing provider and a missing RSA-PSS algorithm raise
		// different exceptions.
		try {
			// Each call looks up the provider again and gets a fresh AlgorithmParameters object,
			// so no state is shared between calls.
			algParams = AlgorithmParameters
					.getInstance(
							"RSA-PSS",
							"Entrust"
					);
		} catch (NoSuchAlgorithmException e) {
			throw new EntrustProviderTamperedException(
					AlgorithmParameters.class.getSimpleName(),
					e);
		} catch (NoSuchProviderException e) {
			throw new EntrustProviderMissingException();
		}

		try {
			// A spec that fails to convert after being accepted is reported as an internal error.
			algParams.init(params);
		} catch (InvalidParameterSpecException e) {
			throw new EntrustLogicError(
					"Failed while converting between transparent and opaque " +
					"RSA-PSS algorithm parameter representations, please " +
					"report this problem to Entrust",
					e);
		}

		// The returned object is already initialised from the given spec.
		return algParams;
	}

}
