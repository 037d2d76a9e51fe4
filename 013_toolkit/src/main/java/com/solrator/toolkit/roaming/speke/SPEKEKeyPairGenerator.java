package com.solrator.toolkit.roaming.speke;

import com.solrator.toolkit.security.fips.Fips140AuditLogger;
import com.solrator.toolkit.security.fips.SecurityEngine;
import com.solrator.toolkit.security.provider.Entrust;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/**
 * Key pair generator for SPEKE key agreement.
 * 
 */
public class SPEKEKeyPairGenerator extends KeyPairGenerator {
    private BigInteger generatorS;
    private BigInteger prime;
    /**
     * Private exponents always have exactly 200 bits, so the top bit is set.
     */
    private final int keyBits   = 200; // 200 bits
    /**
     * toByteArray may add a sign byte, so the check below allows maxSBytes + 1 = 26 bytes for S.
     */
    private final int maxSBytes = 25;
    private SecureRandom random;
    /*
     * When in fips mode, need to ensure a consistent pair is generated for all keys
     * So hold a ref. to pending pair to be checked once when key generation is called
     * a second time
     */
    private KeyPair pendingPair;
    
    /**
     * Create a new SPEKE key pair generator
     */
    public SPEKEKeyPairGenerator() {
        super("SPEKE");
    }

    /**
     * initialize(AlgorithmParameterSpec)'s most common functionality.
     * 
     * @param params
     *            SPEKEParameterSpec for the (P,S) pair.
     * @exception InvalidParameterException
     *                Malformed parameters
     */
    @Override
    public void initialize(AlgorithmParameterSpec params) throws InvalidParameterException {
    	SecurityEngine.assertCryptoOperationsAllowed();
        SPEKEParameterSpec spekeParams = null;

        try {
            // A wrong spec type becomes InvalidParameterException. A null spec passes the cast and
            // then fails at getS with NullPointerException.
            spekeParams = (SPEKEParameterSpec) params;
        } catch(ClassCastException e) {
             throw new InvalidParameterException(
             "Unsupported SPEKE key generation parameter specification; This SPEKE key generation algorithm implementation only supports "
             + "the following SPEKE key generation parameter specifications: ['" + SPEKEParameterSpec.class.getName() + "'], found: '"
              + params.getClass().getName() + "'");
        }

        // For example, a 27-byte encoding of S is rejected, and a 26-byte one is accepted.
        if ((spekeParams.getS().toByteArray()).length > (maxSBytes+1)) {
            throw new InvalidParameterException("Invalid byte size of parameter S: "+((spekeParams.getS()).toByteArray()).length);
        }
       
        generatorS = spekeParams.getS();
        prime = spekeParams.getP();
        
        // Reset pending pair
        pendingPair = null;
    }

    /**
     * Generates a key pair and returns it as a KeyPair class.
     * 
     * @return the new KeyPair
     */
    @Override
    public KeyPair generateKeyPair() throws InvalidParameterException
    {
        Fips140AuditLogger.writeFipsAuditLog("Key Generation: Generating SPEKE Key Pair");
    	SecurityEngine.assertCryptoOperationsAllowed();
        // When no SecureRandom has been set, the provider default is fetched once and kept.
        if (random == null){
            random = Entrust.getDefaultSecureRandomInstance();
        }

        if (prime == null || generatorS == null) {
            throw new InvalidParameterException("Null parameters");
        }

        SPEKEParameterSpec dhParams = new SPEKEParameterSpec(prime, generatorS);

        BigInteger r;
        // Retries until the top bit is set; about half the draws succeed.
        do {
            r = new BigInteger(keyBits, random);  //create SPEKE private key
        } while (r.bitLength() != keyBits); //bit length of r must be exactly keyBits
        
        SPEKEPrivateKey keyPrivate = new SPEKEPrivateKey(r, dhParams);

        BigInteger q = generatorS.modPow(r, prime);    // create SPEKE public key, Q=S^r modulo P
        SPEKEPublicKey keyPublic = new SPEKEPublicKey(q, dhParams);
        
        KeyPair pair = new KeyPair(keyPublic, keyPrivate);

        // In FIPS mode, check consistency of new key - ensuring pairwise consistency check is consistent by
        // waiting until a second keypair has been generated
        if(SecurityEngine.isInFIPSMode() || SecurityEngine.getState()==1){
        	// On the first call in this mode the new pair is only stored, and a second pair is
        	// generated for return. pendingPair stays set until initialize, so every later pair is
        	// checked against that first one.
        	if(pendingPair==null){
        		// If there is no pending keypair - set this keypair and re-generate new keypair
            	pendingPair = pair;
            	// The stored first pair is never returned to the caller.
            	return generateKeyPair();
            } else {
            	checkPairwiseConsistency(pair);
            }	
        }
        return pair;
    } 
    
    /*
     * Pairwise consistency test against the pending pair; puts the security engine into an error state if it fails.
     */
    private void checkPairwiseConsistency(KeyPair pair){
        KeyAgreement agree = null;
        try {
            // Goes through the registered provider by name; a lookup failure puts the engine into
            // an error state.
            agree = KeyAgreement.getInstance("SPEKE", "Entrust");
        } catch(GeneralSecurityException e) {
        	SecurityEngine.setErrorState("Unable to perform DH pair-wise consistency test - please ensure all required Providers are registered:" + e.toString());
        	return;
        }
        byte[] z1=null, z2=null;
        try {

	        SPEKEParameterSpec spekeSpec = new SPEKEParameterSpec(prime,generatorS);
	        // Cross agreement: the new private key with the pending public key, then the pending
	        // private key with the new public key.
	        agree.init(pair.getPrivate(), spekeSpec);
	        agree.doPhase(pendingPair.getPublic(), true);
	        z1 = agree.generateSecret();

	        agree.init(pendingPair.getPrivate(), spekeSpec);
	        agree.doPhase(pair.getPublic(), true);
	        z2 = agree.generateSecret();
        } catch(GeneralSecurityException e){
        	SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed: error occurred during key agreement operation: " + e.toString());
        }
        // Equal secrets from both directions show that the two pairs are consistent.
        if ( !Arrays.equals(z1, z2) ){
        	SecurityEngine.setErrorState("SPEKE pair-wise consistency test failed");
        }
    }
}
