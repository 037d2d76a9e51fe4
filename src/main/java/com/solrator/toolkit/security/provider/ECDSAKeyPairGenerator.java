package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.arithmetic.groups.ellipticCurve.ECPoint;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates ECDSA key pairs. Without an initialize call it uses a default named curve and the
 * toolkit's default secure random source.
 */
public class ECDSAKeyPairGenerator extends KeyPairGenerator {
	private ECParameters curveParams = null;
	private SecureRandom random;
	/**
	 * Curve used when generateKeyPair runs before any initialize call.
	 */
	private static ObjectID curveOid = new ObjectID("1.2.840.10045.3.1.1");
	/**
	 * Fixed message that the pairwise consistency test signs and verifies.
	 */
	private static final byte[] testMessage = {(byte)0x61,(byte)0x62,(byte)0x63};


	
	public ECDSAKeyPairGenerator() {
		super("ECDSA");
	}

	/**
	 * Generates a new ECDSA private/public key pair.
	 */
	@Override
	public KeyPair generateKeyPair() {
		SecurityEngine.assertCryptoOperationsAllowed();
		if (curveParams == null) {
			// if initialized was not called yet, take default values
			curveParams = NamedCurveFactory.getInstance(curveOid); 
		}
		if (random == null) {
			random = Entrust.getDefaultSecureRandomInstance();
		} 
		byte [] b = new byte[5];
		random.nextBytes(b);
		BigInteger order = curveParams.getOrder();
		ECPoint base = curveParams.getBase();
		BigInteger privateKeyValueForECDSAKey;
		int half = Math.max(20, (order.bitLength() + 64 + 15) / 16);
		byte[] bytes1 = new byte[half];
		byte[] bytes2 = new byte[half];
		byte[] keyBytes = new byte[2 * half];
		ECPoint publicKeyValueForECDSAKey;
		// Each candidate comes from two equal draws of at least 20 bytes, together at least 64 bits
		// longer than the curve order, reduced mod the curve
		// order. The loop repeats until the private value is nonzero and its public point is not
		// the point at infinity.
		do {
			random.nextBytes(bytes1);
			random.nextBytes(bytes2);
			System.arraycopy(bytes1,0,keyBytes,0,bytes1.length);
			System.arraycopy(bytes2,0,keyBytes,bytes1.length,bytes2.length);
			privateKeyValueForECDSAKey = new BigInteger(1,keyBytes).mod(order);
			if(privateKeyValueForECDSAKey.compareTo(BigInteger.ZERO)==-1) {
				privateKeyValueForECDSAKey = privateKeyValueForECDSAKey.add(order);
			}
			publicKeyValueForECDSAKey = base.multiply(privateKeyValueForECDSAKey);
		} while ((privateKeyValueForECDSAKey.compareTo(BigInteger.ZERO)==0)||(publicKeyValueForECDSAKey.isPointAtInfinity()));
		ECDSAPrivateKey privateKey = new ECDSAPrivateKey(curveParams, privateKeyValueForECDSAKey);
		ECDSAPublicKey publicKey = new ECDSAPublicKey(curveParams, publicKeyValueForECDSAKey); 
		
		// Zeroes the local random buffers once the keys are built. One index covers both halves of
		// keyBytes: i and half+i.
		privateKeyValueForECDSAKey = null;
		for(int i=0;i<half;i++) {
			keyBytes[half+i] = 0;
			keyBytes[i] = 0;
			bytes1[i] = 0;
			bytes2[i] = 0;
		}
		KeyPair newPair = new KeyPair(publicKey, privateKey);
		
                // The sign/verify self-test runs only in FIPS mode or when the engine state is 1.
                // A failure sets SecurityEngine's error state instead of throwing from here.
                if ( SecurityEngine.isInFIPSMode() || (SecurityEngine.getState() == 1) ) {
                    checkPairwiseConsistency(newPair);
                }
                
		return newPair;
	}
        
        /**
         * Signs testMessage with the new private key and verifies it with the public key. Each
         * failed step records its own error state. A SignatureException from verify counts as a
         * failed verification.
         */
        private void checkPairwiseConsistency(KeyPair pair) {
            Signature sig = null;
            try {
                     sig = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getEntrustSignatureInstance();
            }
            catch(NoSuchAlgorithmException nsae) {
                    SecurityEngine.setErrorState("Unable to perform ECDSA pair-wise consistency test - please ensure all required Providers are registered:"+nsae.toString());
                    return;
            }
            byte[] bsig = null;
            try {
                    sig.initSign(pair.getPrivate());
                    sig.update(testMessage);
                    bsig = sig.sign();
            }
            catch (GeneralSecurityException gse) {
                    SecurityEngine.setErrorState("ECDSA pair-wise consistency test failed - error occurred during signature generation operation: "+gse.toString());        	
            }
            try {
                    sig.initVerify(pair.getPublic());
                    sig.update(testMessage);
            }
            catch (GeneralSecurityException gse) {
                    SecurityEngine.setErrorState("ECDSA pair-wise consistency test failed - error occurred during signature verification operation: "+gse.toString());        	
            }
            boolean result = false;
            try {
                    result = sig.verify(bsig);
            }
            catch (SignatureException sigEx) {
                    // treated as a failed verification below
            }
            if (!result) {
                    SecurityEngine.setErrorState("ECDSA pair-wise consistency test failed"); 
            }
        }

	/**
	 * Initializes this key pair generator.
	 *
	 * @param p algoritm parameter specification, for ECDSA has to be
	 *			an instance of <code>ECParameters</code>.
	 * @param rand the random source; if null the default secure random generator is used.
	 * @throws InvalidAlgorithmParameterException if the gievn value of p
	 *			do not allow to define a key.
	 * @see ECParameters
	 */
	@Override
	public void initialize(AlgorithmParameterSpec p, SecureRandom rand)
	throws InvalidAlgorithmParameterException {
		this.random = rand;
		// A null spec is ignored and keeps the earlier or default parameters.
		if (p == null) return;
		try {
			ECParameters newPara = (ECParameters) p;
			// Size is the bit length of the field's element count. Anything under 160 bits is
			// rejected before the new parameters are stored.
			if (newPara.getField().
			getNumberOfElements().bitLength()<160) {
				throw new InvalidAlgorithmParameterException("The key size cannot be less than 160 bits.");
			}
			this.curveParams = newPara;
		}
		catch(ClassCastException cce) {
			throw new InvalidAlgorithmParameterException("For ECDSA, only ECParameters are supported");
		}
	}

	/**
	 * Initializes this key pair generator.
	 *
	 * @param p algorithm parameter specification, for ECDSA has to be an instance
	 *			of <code>ECParameters</code>.
	 * @throws InvalidAlgorithmParameterException if the gievn value of p
	 *			do not allow to define a key.
	 * @see ECParameters
	 */
	@Override
	public void initialize(AlgorithmParameterSpec p)
	throws InvalidAlgorithmParameterException {
		initialize(p, (SecureRandom)null);
	}

	/**
	 * Initializes this key pair generator for a certain keysize.
	 *
	 * @param keySize field size in bits.
	 * @param rand the random source; if null the default secure random generator is used.
	 * @throws InvalidParameterException if the gievn size isn't supported
	 */
	@Override
	public void initialize(int keySize, SecureRandom rand)
	throws InvalidParameterException {

		this.random = rand;
		if (keySize<160) {
			throw new InvalidParameterException("Don't support this key size. It is too small.");
		}
		
		// The lookup result is stored before the null check. An unknown size clears earlier
		// parameters, so a later generateKeyPair falls back to the default curve.
		curveParams = NamedCurveFactory.getInstance(keySize);
		if (curveParams == null) {
			throw new InvalidParameterException("Don't support a named curve with that length. You have to register a curve with this length in class NamedCurveFactory.");
		}
	}

	/**
	 * Initializes this key pair generator for a certain keysize. The rand 
	 * attribute in this call is set to null and so the default secure random
	 * generator is used, when generating a key.
	 *
	 * @param keySize field size in bits.
	 * @throws InvalidParameterException if the given size isn't supported.
	 */
	@Override
	public void initialize(int keySize) throws InvalidParameterException {
		initialize(keySize, null);
	}

}
