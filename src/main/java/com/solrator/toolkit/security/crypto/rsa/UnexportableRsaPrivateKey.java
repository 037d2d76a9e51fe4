package com.solrator.toolkit.security.crypto.rsa;

/**
 * An RSA private key that cannot be exported out of Entrust's security
 * boundary.
 * 
 */
final class UnexportableRsaPrivateKey extends RsaConfinedPrivateKey
{
	private static final long serialVersionUID = 0L;

    /**
     * Creates an object storing the given confined private key.
     * 
     * @param p_key
     *        the key
     */
    UnexportableRsaPrivateKey(final ExportableRsaPrivateKey p_key)
    {
        // Shares the arrays and copies the modulus instead of unmasking again; destroying either
        // key removes the material from both.
        super(p_key.obfuscatedKey, p_key.getKeyUsage());
        modulus = p_key.modulus;
    }

} // end of UnexportableRsaPrivateKey
