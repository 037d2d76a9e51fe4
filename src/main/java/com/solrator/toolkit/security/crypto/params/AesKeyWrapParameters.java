package com.solrator.toolkit.security.crypto.params;

import com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec;

import iaik.utils.Util;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

/**
 * This class serves as an {@link java.security.AlgorithmParameters} implementation for the
 * <code>AesKeyWrapParameterSpec</code> class.
 * <p>
 * Only the following encoding format is supported:
 * <p>
 * <ul>
 * <li>RAW: complete contents of this parameter, which is the initial value itself
 * </ul>
 * 
 * @see java.security.AlgorithmParametersSpi
 * @see java.security.AlgorithmParameters
 * @see com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec
 */
public final class AesKeyWrapParameters extends AlgorithmParametersSpi
{
	// the parameters held by this instance
	private AesKeyWrapParameterSpec parameterSpec;

	/**
	 * Initialize this instance using the given parameters in encoded form
	 * <p>
	 * 
	 * This internally creates a new instance of {@link com.solrator.toolkit.security.spec.AesKeyWrapParameterSpec}
	 * based on the given encoded format
	 * 
	 * @param encoded
	 *            the encoded parameters
	 * 
	 * @exception IllegalArgumentException
	 *                Thrown if the given array of bytes is <code>null</code>
	 */
	protected void engineInit( byte[] encoded ) throws java.io.IOException
	{
		// A null array fails with IllegalArgumentException rather than the IOException the method
		// declares.
		if( null == encoded )
			throw new IllegalArgumentException( "encoded parameters cannot be null" );

		parameterSpec = new AesKeyWrapParameterSpec( encoded );
	}

	/**
	 * Initialize this <code>AlgorithmParameters</code> instance with the values extracted from the given encoded form
	 * (which must be <code>RAW</code>).
	 * 
	 * @exception IOException
	 *                thrown if the given encoding format is not supported, or if a problem occurs reading the given
	 *                encoded parameters
	 */
	protected void engineInit( byte[] params, String format ) throws java.io.IOException
	{
		// The format name is matched case-insensitively. A null format also ends in this
		// IOException.
		if( !"RAW".equalsIgnoreCase( format ) )
			throw new IOException( "Only the following encoding formats are supported ['RAW']" );

		// The RAW bytes are the initial value itself, so they go straight to the spec constructor.
		this.engineInit( params );
	}

	/**
	 * Initialize this <code>AlgorithmParameters</code> instance with the values from the given
	 * {@link AesKeyWrapParameterSpec}.
	 * <p>
	 * 
	 * The stored parameters are created from the initial value of the given parameter spec
	 */
	protected void engineInit( AlgorithmParameterSpec paramSpec ) throws InvalidParameterSpecException
	{
		if( paramSpec instanceof AesKeyWrapParameterSpec )
		{
			final AesKeyWrapParameterSpec aesKwParameterSpec = (AesKeyWrapParameterSpec)paramSpec;
			// A new spec is built from the initial value instead of keeping the caller's instance.
			parameterSpec = new AesKeyWrapParameterSpec( aesKwParameterSpec.getInitialValue() );
		}
		else
		{
			throw new InvalidParameterSpecException( "Parameter must be an AesKeyWrapParameterSpec" );
		}
	}

	/**
	 * Return the contents of this parameter, which is the initial value.
	 */
	protected byte[] engineGetEncoded() throws java.io.IOException
	{
		// The RAW encoding is just the initial value, so this default encoding and RAW are the
		// same.
		return parameterSpec.getInitialValue();
	}

	/**
	 * Return the contents of this parameter. The given encoding format must be <code>RAW</code>.
	 */
	protected byte[] engineGetEncoded( String format ) throws java.io.IOException
	{
		if( !"RAW".equalsIgnoreCase( format ) )
			throw new IOException( "Only the following encoding formats are supported ['RAW']" );

		return this.engineGetEncoded();
	}

	/**
	 * Return a newly created instance of the given {@code AlgorithmParameterSpec} using this parameter's initial value
	 * <p>
	 * 
	 * Only {@link AesKeyWrapParameterSpec} is supported
	 */
	protected AlgorithmParameterSpec engineGetParameterSpec( Class paramSpec ) throws InvalidParameterSpecException
	{
		// The null check comes first because isAssignableFrom throws on a null argument.
		if( null != paramSpec && AesKeyWrapParameterSpec.class.isAssignableFrom( paramSpec ) )
		{
			// Each call returns a new spec object.
			return new AesKeyWrapParameterSpec( parameterSpec.getInitialValue() );
		}
		else
		{
			throw new InvalidParameterSpecException( "Cannot convert to class " + paramSpec );
		}
	}

	/**
	 * Returns a formatted string describing the parameters
	 */
	protected String engineToString()
	{
		return "initial value: " + Util.toString( parameterSpec.getInitialValue() );
	}
}
