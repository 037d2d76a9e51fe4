package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.crypto.dsa.ImplInstantiator;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureImpl;
import com.solrator.toolkit.security.crypto.signature.DigitalSignatureWithSoftDigestImpl;

import java.security.AccessController;

/**
 * An implementation of an RSA digital signature algorithms which has soft
 * access to the digest algorithm.
 * <P>
 * Instances are created using the static <code>getInstance</code> method.
 * 
 */
public abstract class RsaSignatureImpl
    extends DigitalSignatureWithSoftDigestImpl
{
	/**
	 * Creates an implementation of an RSA signature algorithm.
	 */
	RsaSignatureImpl()
	{
		super();
	}

	/**
	 * Creates an implementation of an RSA signature algorithm that uses the
	 * specified digest algorithm.
	 * 
	 * @param p_digestAlgInfo
	 *        the digest algorithm to use
	 */
	RsaSignatureImpl(final DigestAlgorithmInfo p_digestAlgInfo)
	{
		super();
		// The no-argument constructor leaves the digest unset; RSA-PSS sets it later from its
		// parameters in configure.
		setDigestAlgInfo(p_digestAlgInfo);
	}

	/**
	 * Returns the specified instance of the RSA signature algorithm.
	 * 
	 * @param p_algorithm
	 *        the name of the implementation
	 * @return the RSA signature implementation
	 * @exception RuntimeException
	 *            if its cannot create the implementation
	 */
	public static DigitalSignatureImpl getInstance(final String p_algorithm)
		throws RuntimeException
	{
		try {
			// Runs with this code's own permissions, so creation is not limited by the permissions
			// of the calling code.
			return (DigitalSignatureImpl) AccessController
				.doPrivileged(new ImplInstantiator(p_algorithm));
		} catch (final Exception e) {
			// Every failure, checked or unchecked, is wrapped in a RuntimeException naming the
			// requested algorithm.
			throw new RuntimeException("Unable to instantate an instance of "
				+ "the RSA signature implementation '" + p_algorithm + '\'', e);
		}
	}

}
