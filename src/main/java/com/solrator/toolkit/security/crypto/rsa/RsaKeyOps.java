package com.solrator.toolkit.security.crypto.rsa;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.SignatureException;

/**
 * The RSA key operations a padding scheme needs: the private key transformation of an encoded
 * message and the public key recovery of it.
 */
abstract class RsaKeyOps
{
    /**
     * Binds the signing key and returns the modulus length, in octets.
     */
    abstract int signingKeyLength(Key p_key) throws InvalidKeyException;

    /**
     * Binds the verification key and returns the modulus length, in octets.
     */
    abstract int verificationKeyLength(Key p_key) throws InvalidKeyException;

    /**
     * Transforms the encoded message with the bound private key.
     */
    abstract byte[] sign(byte[] p_encoded, SecureRandom p_random) throws SignatureException;

    /**
     * Recovers the encoded message from a signature with the bound public key.
     */
    abstract byte[] recover(byte[] p_signature) throws SignatureException;

} // end of RsaKeyOps
