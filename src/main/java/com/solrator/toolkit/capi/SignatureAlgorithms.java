/*
 * Holds two signature algorithm constants, each built once from its id through the KeyAlgorithms
 * constructor.
 */
package com.solrator.toolkit.capi;

/** 
 * Capi algorithm ids of type Signature
 */
public final class SignatureAlgorithms extends KeyAlgorithms {
	SignatureAlgorithms(int algId) { super(algId); }

	public static final SignatureAlgorithms
		CALG_RSA_SIGN = new SignatureAlgorithms(9216),
		CALG_DSS_SIGN = new SignatureAlgorithms(8704);
}
