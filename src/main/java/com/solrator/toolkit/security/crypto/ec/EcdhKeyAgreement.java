/*
 * Implements ECDH for the KeyAgreementSpi contract. engineInit accepts an EC private key (a
 * confined key is first converted to ECPrivateKey), builds the domain arithmetic and stores the
 * private value. engineDoPhase is called once, with lastPhase true: it checks the peer key's
 * domain and point, lets a subclass compute the shared point, and stores the encoded x-coordinate.
 * Each engineGenerateSecret variant hands that secret out once and then clears it. arithmetic and
 * privateValue persist after an agreement, so one init can serve several doPhase and
 * generateSecret rounds, while secret only holds the latest result.
 */
package com.solrator.toolkit.security.crypto.ec;

import com.solrator.toolkit.security.fips.SecurityEngine;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECPoint;

import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * EC Diffie-Hellman key agreement (SEC 1, section 3.3): the shared secret is the x-coordinate of
 * the point computed from the own private value and the other party's public point, as a field
 * element of the domain's length. Subclasses decide how the cofactor takes part.
 */
abstract class EcdhKeyAgreement extends KeyAgreementSpi {

    /**
     * The arithmetic of the private key's EC domain; kept across inits on the same domain.
     */
    EcArithmetic arithmetic;

    /**
     * The private value d of the own key.
     */
    BigInteger privateValue;

    /**
     * The encoded x-coordinate of the last shared point. It is null before doPhase and after the
     * secret has been handed out, which is how the generate methods tell whether an agreement has
     * completed.
     */
    private byte[] secret;

    /**
     * Computes the shared point from the public point of the other party.
     */
    abstract ECPoint multiplyWithCofactorCheck(ECPoint publicPoint) throws InvalidKeyException;

    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        ECPrivateKey privateKey;
        if (key instanceof ECPrivateKey) {
            privateKey = (ECPrivateKey) key;
        } else if (key instanceof EcConfinedPrivateKey) {
            privateKey = ((EcConfinedPrivateKey) key).toEcPrivateKey();
        } else {
            throw new InvalidKeyException("ECDH key agreement requires an EC private key; unsupported key found ("
                + (key == null ? null : key.getClass().getName()) + ")");
        }
        try {
            // The previous arithmetic is passed in so that it can be reused when the domain is
            // unchanged. Any GeneralSecurityException from an unusable domain becomes
            // InvalidKeyException.
            arithmetic = EcArithmetic.create(privateKey.getParams(), arithmetic);
        } catch (GeneralSecurityException e) {
            throw new InvalidKeyException("The EC private key is invalid", e);
        }
        privateValue = privateKey.getS();
        // Clears the secret of an earlier agreement so that a re-init cannot release a stale
        // value.
        secret = null;
    }

    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Algorithm parameters are not used by ECDH key agreement");
        }
        engineInit(key, random);
    }

    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException {
        SecurityEngine.assertCryptoOperationsAllowed();
        // Only engineInit sets privateValue, so null means init has not happened.
        if (privateValue == null) {
            throw new IllegalStateException("The key agreement has not been initialized");
        }
        if (!lastPhase) {
            throw new IllegalStateException("ECDH key agreement has only one phase");
        }
        if (!(key instanceof ECPublicKey)) {
            throw new InvalidKeyException("ECDH key agreement requires an EC public key; unsupported key found ("
                + (key == null ? null : key.getClass().getName()) + ")");
        }
        ECPublicKey publicKey = (ECPublicKey) key;
        if (!EcParameterFactory.isSameDomain(publicKey.getParams(), arithmetic.getSpec())) {
            throw new InvalidKeyException("The EC public key is not from the EC domain of the private key");
        }
        // The peer point is checked against the private key's domain before any multiplication
        // uses it.
        arithmetic.validatePublicPoint(publicKey.getW(), false);
        ECPoint shared = multiplyWithCofactorCheck(publicKey.getW());
        // A result at infinity has no affine x-coordinate, so it is rejected instead of encoded.
        if (ECPoint.POINT_INFINITY.equals(shared)) {
            throw new InvalidKeyException("The shared point is the point at infinity");
        }
        // The x-coordinate is encoded to the length of the domain's field, so a 256-bit prime
        // field gives a 32-byte secret. Only one phase exists, so no intermediate key is returned.
        secret = EcParameterFactory.encodeFieldElement(shared.getAffineX(), arithmetic.getSpec().getCurve().getField());
        return null;
    }

    protected byte[] engineGenerateSecret() throws IllegalStateException {
        if (secret == null) {
            throw new IllegalStateException("The key agreement has not been completed");
        }
        // The array itself is returned and the reference is dropped, so a second call throws until
        // another doPhase runs.
        byte[] result = secret;
        secret = null;
        return result;
    }

    protected int engineGenerateSecret(byte[] sharedSecret, int offset) throws IllegalStateException, ShortBufferException {
        // The size check runs only when a secret exists; without one, engineGenerateSecret throws
        // IllegalStateException. Checking first leaves the secret unconsumed when the buffer is
        // too short. For example, a 32-byte secret at offset 10 needs a buffer of at least 42
        // bytes.
        if (secret != null && sharedSecret.length - offset < secret.length) {
            throw new ShortBufferException("The shared secret needs " + secret.length + " bytes");
        }
        byte[] result = engineGenerateSecret();
        System.arraycopy(result, 0, sharedSecret, offset, result.length);
        return result.length;
    }

    protected SecretKey engineGenerateSecret(String algorithm) throws IllegalStateException {
        // The secret bytes are wrapped under the caller's algorithm name, and the secret is
        // consumed as in the no-argument variant.
        return new SecretKeySpec(engineGenerateSecret(), algorithm);
    }
}
