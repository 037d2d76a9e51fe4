package com.solrator.toolkit.credentials;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Subclass constructors must assign delegate, since the setters below dereference it.
 */
public abstract class CMPCredentialReader extends CredentialReader {

	AbstractCredentialBuilder delegate;

	public final static int RSASignature = 0;

	public final static int DSASignature = 1;

	public final static int ECDSASignature = 2;

	public final static int PKIX4Version = 4;

	public final static int PKIX5Version = 5;

	/**
	 * Specify whether to force the reader to generate a new key pair using the v1
	 * algorithm.
	 * 
	 * @param forceV1KeyPair -
	 *            <code>true</code> if the reader is to generate a v1 key
	 *            pair, <code>false</code> otherwise
	 */
	public final void setForceV1KeyPair(boolean forceV1KeyPair) {
		// The v1 choice is passed on as the builder's recovery-session setting.
		delegate.setUseRecoverySession(forceV1KeyPair);
	}

	/**
	 * Specify the algorithm parameters used when generating the client key
	 * pair.
	 * 
	 * @param clientKeyGenParams -
	 *            the <code>AlgorithmParameterSpec</code> used for generating
	 *            the client key pair.
	 */
	public final void setClientKeyGenParams(AlgorithmParameterSpec clientKeyGenParams) {
		// The spec is passed as the builder's EC parameters, whatever kind of spec is given.
		delegate.setEcParameters(clientKeyGenParams);
	}
}
