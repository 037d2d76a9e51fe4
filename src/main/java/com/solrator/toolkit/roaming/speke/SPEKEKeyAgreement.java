package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.dh.DHKeyAgreement;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Key agreement over SPEKE keys. The peer's Q is raised to this side's private R mod p, and both
 * sides must hold the same prime and seed.
 */
public class SPEKEKeyAgreement extends DHKeyAgreement {
    private SPEKEPrivateKey privateKey;
    private BigInteger seed;
    private BigInteger prime;
    private byte[] secret;

    /**
     * p and s are taken from the private key's own parameters.
     */
    public void engineInit(Key key, SecureRandom secureRandom) throws InvalidKeyException {
        if (!(key instanceof SPEKEPrivateKey)) {
            throw new InvalidKeyException("Only SPEKE private key allowed");
        }
        this.privateKey = (SPEKEPrivateKey) key;
        this.prime = this.privateKey.getParams().getP();
        this.seed = this.privateKey.getParams().getS();
    }

    /**
     * p and s come from the spec, not from the key, so the key's own parameters are not consulted
     * here.
     */
    public void engineInit(Key key, AlgorithmParameterSpec algorithmParameterSpec,
                           SecureRandom secureRandom)
            throws InvalidKeyException {
        if (!(key instanceof SPEKEPrivateKey)) {
            throw new InvalidKeyException("Only SPEKE private key allowed");
        }
        if (!(algorithmParameterSpec instanceof SPEKEParameterSpec)) {
            throw new InvalidKeyException("Only SPEKE parameters allowed");
        }
        this.privateKey = (SPEKEPrivateKey) key;

        this.prime = ((SPEKEParameterSpec) algorithmParameterSpec).getP();
        this.seed = ((SPEKEParameterSpec) algorithmParameterSpec).getS();
    }

    /**
     * A non-final phase returns the intermediate value as a new public key under the private key's
     * parameters. A final phase stores the secret and returns null.
     */
    public Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, SecurityException {
        SecurityEngine.assertCryptoOperationsAllowed();

        if (key instanceof SPEKEPublicKey) {
            SPEKEPublicKey publicKey = (SPEKEPublicKey) key;
            SPEKEParameterSpec params = publicKey.getParams();

            if (!this.prime.equals(params.getP()) || !this.seed.equals(params.getS())) {
                throw new InvalidKeyException("SPEKE parameters are not equal.");
            }

            BigInteger privateResult = publicKey.getQ().modPow(privateKey.getR(), this.prime);
            if (lastPhase) {
                // toByteArray is signed big-endian, so the value may carry a leading zero sign
                // byte or be shorter than the prime.
                this.secret = privateResult.toByteArray();
                int fullLength = Math.max(SPEKEParameterSpec.defaultPrimeLength,
                        (this.prime.bitLength() + 7) / 8);

                // pad up to correct size
                // 3 cases:
                // 1) size of arrary is less than full size: pad with zeroes up front
                if (this.secret.length < fullLength) {
                    // Left-pads with zeros. Example: a value 3 bytes short of the full length
                    // is copied in at offset 3.
                    byte[] tmp = new byte[fullLength];
                    System.arraycopy(this.secret, 0,
                            tmp, fullLength - this.secret.length, this.secret.length);
                    this.secret = tmp;

                }
                // 2) size of arrary is greater then full size: take only the number of bytes we want
                else if (this.secret.length > fullLength) {
                    // Keeps the low-order bytes, which drops a leading sign byte. The length is
                    // the default prime's length, or the prime's own length when that is longer.
                    byte[] tmp = new byte[fullLength];
                    System.arraycopy(this.secret, this.secret.length - tmp.length,
                            tmp, 0, tmp.length);
                    this.secret = tmp;
                }

                // 3) size of arrary is the correct size: do nothing
                return null;
            } else
                return new SPEKEPublicKey(privateResult, privateKey.getParams());
        } else
            throw new InvalidKeyException("SPEKE public key needed.");
    }

    /**
     * Returns the stored array itself. It stays null until a last phase has run.
     */
    public byte[] engineGenerateSecret() throws SecurityException {
        SecurityEngine.assertCryptoOperationsAllowed();

        return secret;
    }
}
