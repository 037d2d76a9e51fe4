/*
 * Supplies the key side of a padding scheme in software: one of the two binding methods records a
 * key and its modulus length, and sign or recover then uses the fields that binding left.
 * signingKeyLength keeps exactly one private key field non-null, and sign tests privateKey first
 * before falling back to the confined key. recover uses only the public key. sign needs
 * signingKeyLength to have run first, and recover needs verificationKeyLength.
 */
package com.solrator.toolkit.security.crypto.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * RSA key operations in software, on keys held in memory: RSA private keys, confined RSA private
 * keys and RSA public keys.
 */
final class RsaPublicKeyOps extends RsaKeyOps
{
    private RSAPrivateKey privateKey;
    private RsaConfinedPrivateKey confinedKey;
    private RSAPublicKey publicKey;
    /**
     * Shared by both bindings; whichever was called last decides the length that sign or recover
     * uses.
     */
    private int keyLength;

    @Override
    int signingKeyLength(final Key p_key) throws InvalidKeyException
    {
        if (p_key instanceof RsaConfinedPrivateKey) {
            final RsaConfinedPrivateKey key = (RsaConfinedPrivateKey) p_key;
            // A confined key must carry signing rights before it is accepted.
            if (!key.isSigningAllowed()) {
                throw new InvalidKeyException("An attempt was made to sign, but signing is not "
                    + "permitted by the key usage bound to this confined RSA private key");
            }
            // Rounds the bit length up to whole octets: 1025 bits give 129.
            keyLength = (key.getModulus().bitLength() + 7) >>> 3;
            confinedKey = key;
            privateKey = null;
        } else if (p_key instanceof RSAPrivateKey) {
            keyLength = RsaOperations.checkPrivateKey((RSAPrivateKey) p_key);
            privateKey = (RSAPrivateKey) p_key;
            confinedKey = null;
        } else {
            throw new InvalidKeyException("When initializing for signature generation an RSA "
                + "private key is required (Found " + p_key.getClass().getName() + ")");
        }
        return keyLength;
    }

    @Override
    int verificationKeyLength(final Key p_key) throws InvalidKeyException
    {
        if (!(p_key instanceof RSAPublicKey)) {
            throw new InvalidKeyException("When initializing for signature verification an RSA "
                + "public key is required (Found " + p_key.getClass().getName() + ")");
        }
        // The private key fields keep whatever they held; recover doesn't read them.
        keyLength = RsaOperations.checkPublicKey((RSAPublicKey) p_key);
        publicKey = (RSAPublicKey) p_key;
        return keyLength;
    }

    @Override
    byte[] sign(final byte[] p_encoded, final SecureRandom p_random) throws SignatureException
    {
        if (privateKey != null) {
            return RsaOperations.sign(privateKey, keyLength, p_encoded, p_random);
        }
        return confinedKey.sign(p_encoded, p_random);
    }

    @Override
    byte[] recover(final byte[] p_signature) throws SignatureException
    {
        return RsaOperations.recover(publicKey, keyLength, p_signature);
    }

} // end of RsaPublicKeyOps
