package com.solrator.toolkit.security.crypto.dsa;

/** 
 * <br>
 * <b>***** Implementation for internal toolkit use only. *****</b>
 * <br>
 * A DSA private key that cannot be exported out of the security boundary.
 */
final class DsaUnexportablePrivateKey extends DsaConfinedPrivateKey
{
	private static final long serialVersionUID = 0;

	/**
	 * Shares the key data and parameters of the exportable key it is made from.
	 */
	DsaUnexportablePrivateKey(ExportableDsaPrivateKey key)
	{
		super(key.keyData, key.getKeyUsage());
		this.params = key.getParams();
	}
}
