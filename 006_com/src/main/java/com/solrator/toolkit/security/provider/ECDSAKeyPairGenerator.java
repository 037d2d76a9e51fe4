/*
 * Generates ECDSA key pairs. The curve comes from initialize, either as ECParameters or by a
 * named-curve size lookup; otherwise a fixed named-curve OID is used at the first generation. The
 * private scalar is 320 random bits reduced modulo the curve order, and the public point is the
 * base point multiplied by that scalar. The temporary buffers are zeroed afterwards. When the
 * security engine is in FIPS mode or in state 1, a sign-and-verify consistency test runs and
 * records any failure in the engine's error state instead of throwing.
 */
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

public class ECDSAKeyPairGenerator extends KeyPairGenerator
{
	private ECParameters curveParameters = null;
	private SecureRandom random;
	private static ObjectID curveOid = new ObjectID("1.2.840.10045.3.1.1"); 
    /**
     * Fixed message that the pair-wise consistency test signs and then verifies.
     */
    private static final byte[] pairwiseTestData = {(byte)0x61, (byte)0x62, (byte)0x63};
	
	public ECDSAKeyPairGenerator() {

		super("ECDSA");
		
	}
	
	public KeyPair generateKeyPair() {

        SecurityEngine.assertCryptoOperationsAllowed();
		
		// These lazy defaults let generateKeyPair work without initialize. They also supply the
		// random source when initialize was given null.
		if (curveParameters == null){
			curveParameters = NamedCurveFactory.getInstance(curveOid);
		}
		if (random == null) {
			random = Entrust.getDefaultSecureRandomInstance();
		}

        byte[] dummy = new byte[5];
        random.nextBytes( dummy );
		
		BigInteger order = curveParameters.getOrder();
		ECPoint g = curveParameters.getBase();
		byte []b1 = new byte[20];
		byte []b2 = new byte[20];
		byte []b3 = new byte[40];
		BigInteger c;
		ECPoint p;
		// Retries whenever the scalar is zero or the product is the point at infinity, since
		// neither yields a usable key pair.
		do {
			random.nextBytes(b1);
			random.nextBytes(b2);
			System.arraycopy(b1,0,b3,0,b1.length);
			System.arraycopy(b2,0,b3,b1.length,b2.length);
			// The two 20-byte draws form one 40-byte unsigned big-endian number, and reducing it
			// modulo the order gives c in [0, order). For example, a value of 15 with an order of
			// 7 gives c = 1.
			c = (new BigInteger(1,b3)).mod(order);
			if( c.compareTo(BigInteger.ZERO) == -1) {
				c = c.add(order);
			}
			p = g.multiply(c);
		}
		while (c.compareTo(BigInteger.ZERO) == 0 || p.isPointAtInfinity());
		
		ECDSAPrivateKey priv = new ECDSAPrivateKey(curveParameters, c);
		ECDSAPublicKey pub = new ECDSAPublicKey(curveParameters, p);
		
		c = null;
		p = null;
		
	
			// Twenty passes clear b1, b2 and both 20-byte halves of b3.
			for (int i=0;i<20;i++) {
				b3[i+20] = (byte)0x00;
				b3[i] = (byte)0x00;
				b1[i] = (byte)0x00;
				b2[i] = (byte)0x00;
			}	
			
		KeyPair pair = new KeyPair(pub, priv);
		
        // Test failures only set the engine error state, so the pair is returned either way.
        if ( SecurityEngine.isInFIPSMode() || 
             SecurityEngine.getState() == 1 ) {
        	this.runPairwiseConsistencyTest( pair );
        }
		
		return pair;
	}
    
    private void runPairwiseConsistencyTest(KeyPair keyPair) {
    	
    	Signature signature = null;
    	
        try {
        	
        	// If no provider offers ECDSA with SHA-1, the engine is put into error state and the
        	// test stops without signing.
        	signature = AlgorithmID.SignatureAlgs.ecdsaWithSHA1.getEntrustSignatureInstance();

        }
        catch( NoSuchAlgorithmException nsae ) {
        	SecurityEngine.setErrorState("Unable to perform ECDSA pair-wise consistency test - please ensure all required Providers are registered:" + nsae.toString());
        	return;
        }

        byte[] tempSig = null;
        
        try {
            
            signature.initSign(keyPair.getPrivate());
            
            signature.update(pairwiseTestData);
            
            tempSig = signature.sign(); 
            
        }
        catch (GeneralSecurityException e) {
        	SecurityEngine.setErrorState("ECDSA pair-wise consistency test failed - error occurred during signature generation operation: " + e.toString());
        }
        
        try {

            signature.initVerify(keyPair.getPublic());
            
            signature.update(pairwiseTestData);
            
        }
        catch(  GeneralSecurityException e ) {
        	SecurityEngine.setErrorState("ECDSA pair-wise consistency test failed - error occurred during signature verification operation: " + e.toString());
        }
        
        // A SignatureException during verify leaves this false, so it is recorded as a failed test
        // just like a false result.
        boolean signatureVerified = false;
        
        try {
        	
			signatureVerified = signature.verify(tempSig);
			
		}
        catch (SignatureException e) {
		}
        
        if( !signatureVerified ) {
        	SecurityEngine.setErrorState("ECDSA pair-wise consistency test failed");
        }
    	
    }

	public void initialize(AlgorithmParameterSpec paramSpec, SecureRandom random) throws InvalidAlgorithmParameterException {
	
		// The random source is stored even when the spec is null. A null spec keeps the current
		// curve, so the default OID is used at generation if none was set.
		this.random = random;
		if (paramSpec == null){
			return;
		}
		try {
			// A spec of any other type fails this cast and is reported as an invalid parameter.
			ECParameters p = (ECParameters) paramSpec;
			// The 160-bit floor is checked on the size of the curve's field, not on the group
			// order; a 159-bit field, for example, is rejected.
			BigInteger order = p.getField().getNumberOfElements();
			if (order.bitLength() < 160){
					throw new InvalidAlgorithmParameterException("The key size cannot be less than 160 bits.");
			}
			else {
				curveParameters = p;
			}
		}
		catch (ClassCastException e) {
			throw new InvalidAlgorithmParameterException("For ECDSA, only ECParameters are supported");
		}
		
	}


	public void initialize(AlgorithmParameterSpec paramSpec) throws InvalidAlgorithmParameterException {
	
		// Passing null leaves the choice of random source to the default in generateKeyPair.
		initialize(paramSpec, null);
	}

	public void initialize(int keysize, SecureRandom rnd) throws InvalidParameterException {
	
		this.random = rnd;
		if (keysize < 160) {
			throw new InvalidParameterException("Don't support this key size. It is too small.");
		}
		// Picks the curve by bit size. A size with no registered curve yields null, which is
		// rejected below.
		curveParameters = NamedCurveFactory.getInstance(keysize);
		
		if (curveParameters == null) {
			throw new InvalidParameterException("Don't support a named curve with that length. You have to register a curve with this length in class NamedCurveFactory.");
		}

	}
	public void initialize( int noBits) throws InvalidParameterException {
		
		initialize(noBits, null);
	}

}
