package com.solrator.toolkit.security.crypto.rsa;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.util.SecureUtils;

import iaik.security.rsa.RSAPrivateKey;
import iaik.x509.extensions.KeyUsage;

import java.security.InvalidKeyException;

/**
 * An RSA private key that can be exported out of Entrust's security boundary.
 * 
 */
final class ExportableRsaPrivateKey extends RsaConfinedPrivateKey
    implements ConfinedPrivateKey.Exportable
{
	private static final long serialVersionUID = 0L;

    /**
     * Creates an object storing the given confined private key.
     * 
     * @param p_obfuscatedKey
     *        the key
     * @param p_usage
     *        the key usage constraints
     */
    ExportableRsaPrivateKey(final byte[][] p_obfuscatedKey,
        final KeyUsage p_usage)
        throws InvalidKeyException
    {
        super(p_obfuscatedKey, p_usage);

        // We need the encoding of the decoded key below
        byte[] encodedKey = unmaskKey(p_obfuscatedKey);
        // Parsing the unmasked encoding provides the modulus. An encoding that does not parse
        // makes this constructor throw InvalidKeyException, and the encoding is wiped either way.
        try {
            modulus = new RSAPrivateKey(encodedKey).getModulus();
        } finally {
            SecureUtils.wipe(encodedKey);
            encodedKey = null;
        }
    }

    /**
     * Returns the key in its obfuscated data representation.
     */
    @Override
    public byte[][] getObfuscated()
    {
        // This is the internal array, not a copy; changes to it or destroying the key affect this
        // object.
        return obfuscatedKey;
    }

    /**
     * Returns an object similar to this object but not exportable.
     */
    @Override
    public ConfinedPrivateKey toUnexportableInstance()
    {
        return new UnexportableRsaPrivateKey(this);
    }

} // end of ExportableRsaPrivateKey
