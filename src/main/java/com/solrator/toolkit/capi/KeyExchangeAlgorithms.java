/*
 * Defines key exchange algorithm constants, each built once from its numeric id.
 */
package com.solrator.toolkit.capi;

/** 
 * Capi algorithm ids of type Key Exchange
 */
public final class KeyExchangeAlgorithms extends KeyAlgorithms {
	/**
	 * Package-private, so only code in this package can create ids beyond the six listed
	 * constants.
	 */
	KeyExchangeAlgorithms(int algId) { super(algId); }

	public static final KeyExchangeAlgorithms
		CALG_RSA_KEYX = new KeyExchangeAlgorithms(41984),
		CALG_AGREEDKEY_ANY = new KeyExchangeAlgorithms(43523),
		CALG_KEA_KEYX = new KeyExchangeAlgorithms(43524),
		CALG_HUGHES_MD5 = new KeyExchangeAlgorithms(40963),
		CALG_DH_SF = new KeyExchangeAlgorithms(43521),
		CALG_DH_EPHEM = new KeyExchangeAlgorithms(43522);
}
