package com.solrator.toolkit.security.crypto.rsa;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;

import javax.crypto.BadPaddingException;

/**
 * Decrypts RSA cipher text with the unmasked key of a confined RSA private key.
 */
final class MessageCipher
{
    private final RsaConfinedPrivateKey owner;

    MessageCipher(final RsaConfinedPrivateKey p_owner)
    {
        owner = p_owner;
    }

    /**
     * The private key transformation of one block; the result is one modulus length long and
     * still padded.
     */
    byte[] decrypt(final byte[] p_input, final int p_offset, final int p_length,
        final int p_blockType, final byte[] p_label, final RSAPrivateKey p_key,
        final SecureRandom p_random) throws BadPaddingException
    {
        final BigInteger modulus = owner.getModulus();
        final byte[] block = new byte[p_length];
        System.arraycopy(p_input, p_offset, block, 0, p_length);
        if (new BigInteger(1, block).compareTo(modulus) >= 0) {
            throw new BadPaddingException("Cipher text representative out of range");
        }
        return RsaOperations.sign(p_key, (modulus.bitLength() + 7) >>> 3, block, p_random);
    }

    /**
     * Decrypts one block and removes the padding of the given block type (1, 2 or 3 for OAEP
     * with the given encoded parameters).
     */
    byte[] decryptWithKey(final byte[] p_input, final int p_offset, final int p_length,
        final int p_blockType, final byte[] p_label, final RSAPrivateKey p_key,
        final SecureRandom p_random) throws BadPaddingException
    {
        final byte[] encoded = decrypt(p_input, p_offset, p_length, p_blockType, p_label, p_key, p_random);
        if (encoded[0] != 0) {
            throw new BadPaddingException("Decryption error");
        }
        final byte[] block = new byte[encoded.length - 1];
        System.arraycopy(encoded, 1, block, 0, block.length);
        return RsaPaddingCodec.decode(block, p_blockType, p_label);
    }

} // end of MessageCipher
