package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.security.dh.DHKeyAgreement;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * This is the implementation of the SPEKEKeyAgreement class. Not meant to be
 * used directly but rather is used by the JCE layer for SPEKE key
 * agreement schemes.
 */
public class SPEKEKeyAgreement extends DHKeyAgreement {
    // SPEKE private key
    private SPEKEPrivateKey privateKey;

    //SPEKE parameter S
    private BigInteger generator;
    private BigInteger prime;
    private byte[] secret;

    /**
     * Initialize this Key Agreement with the SPEKE private key
     * 
     * @param key the private key
     * @param random the SecureRandom object
     */
    @Override
    protected void engineInit(Key key, SecureRandom random) throws InvalidKeyException {
    	// Every entry point checks first, so no key material is read or stored when the security
    	// engine disallows crypto operations.
    	SecurityEngine.assertCryptoOperationsAllowed();
        if (!(key instanceof SPEKEPrivateKey))
        {
        	throw new InvalidKeyException("Only SPEKE private key allowed");    
        }
        // P and S come from the private key's own parameters in this overload.
        privateKey = (SPEKEPrivateKey)key;
        prime = privateKey.getParams().getP();
        generator = privateKey.getParams().getS();
    }

    /**
     * Initialize this key agreement with a SPEKE private key and parameter specification.
     * 
     * @param key the private key
     * @param params the algorithm parameters
     * @param random the SecureRandom object
     */
    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
    	SecurityEngine.assertCryptoOperationsAllowed();
        if (!(key instanceof SPEKEPrivateKey))
        {
        	throw new InvalidKeyException("Only SPEKE private key allowed");    
        }
        if( !(params instanceof SPEKEParameterSpec) ){
        	throw new InvalidKeyException("Only SPEKE parameters allowed");    
        }
        // Here P and S come from the spec, not from the key's parameters; only R from the key is
        // used with them.
        privateKey = (SPEKEPrivateKey)key;
        prime = ((SPEKEParameterSpec) params).getP();
        generator = ((SPEKEParameterSpec) params).getS();
    }

    /**
     * Start this key agreement with the given public key.
     * 
     * @param key the public key
     * @param lastPhase <code>true</code> if this is the last phase
     * 
     * @return <code>null</code> if key agreement is done, or an intermediate
     *         key with which we need to carry-on, if it is still in a progress.
     */
    @Override
    protected Key engineDoPhase(Key key, boolean lastPhase) throws InvalidKeyException, SecurityException {
    	SecurityEngine.assertCryptoOperationsAllowed();
        if (!(key instanceof SPEKEPublicKey)) {
      	    throw new InvalidKeyException("SPEKE public key needed.");
        }

        SPEKEPublicKey spekePublicKey = (SPEKEPublicKey)key;

        // The peer's P and S must equal the ones fixed at init, or the agreement is refused.
        SPEKEParameterSpec spekeParams = spekePublicKey.getParams();
      
        //verify the parameters of the public key
        if (!(prime.equals(spekeParams.getP())) || !(generator.equals(spekeParams.getS()))) {
            throw new InvalidKeyException("SPEKE parameters are not equal.");
        }

        //verify the public value lies in the range 1 < Q < P-1
        BigInteger peerQ = spekePublicKey.getQ();
        // A null Q is rejected as well. With P = 23, only 2 to 21 pass; 1 and P-1 would give a
        // result of only 1 or P-1.
        if (peerQ == null || peerQ.compareTo(BigInteger.ONE) <= 0
                || peerQ.compareTo(prime.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("SPEKE public value is out of range.");
        }

        // Shared value z = Q^R mod P.
        BigInteger z = peerQ.modPow(privateKey.getR(), prime);

        if (lastPhase) {
            // toByteArray is big-endian two's complement, so it can be shorter than d or carry an
            // extra leading sign byte.
            secret = z.toByteArray();
            int d = Math.max(SPEKEParameterSpec.d, (prime.bitLength() + 7) / 8);

            //For SPEKE, pad up or truncate down to d bytes
            if (secret.length < d) {
                // Left-pads with zero bytes, keeping the numeric value; a value two bytes short of
                // d gets two leading zeros.
                byte[] secondaryTemp = new byte[d];
                System.arraycopy(secret, 0, secondaryTemp, d-secret.length, secret.length);
                secret = secondaryTemp;
            } else if (secret.length > d) {   
                byte[] secondaryTemp = new byte[d];
                // Keeps the last d bytes (the low-order end) and drops the leading ones, such as a
                // sign byte.
                System.arraycopy(secret, (secret.length - secondaryTemp.length), secondaryTemp, 0, secondaryTemp.length);
                secret = secondaryTemp;
            }         
            // On the last phase nothing is returned; the result waits in secret for
            // engineGenerateSecret.
            return null;
        } else {
            // Intermediate phases hand back z as a public key, carrying the private key's
            // parameters rather than any spec given at init.
            return new SPEKEPublicKey(z, privateKey.getParams());
        }
    }

    /**
     * Generates and returns the secret value.
     * 
     * @return the secret value
     */
    @Override
    protected byte[] engineGenerateSecret() {
    	// Returns the stored array itself, not a copy; it is null until a last phase has run.
    	SecurityEngine.assertCryptoOperationsAllowed();
        // For SPEKE, generateSecret reduces to returning secret from engineDoPhase
        return secret;
    }
}
