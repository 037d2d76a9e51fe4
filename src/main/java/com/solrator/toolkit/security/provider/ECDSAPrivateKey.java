/*
 * ECDSA private key held as a PKCS#8 PrivateKeyInfo. The algorithm identifier carries the EC
 * public-key OID with the curve parameters, and the inner private-key octets are just the scalar
 * as a DER INTEGER. encode and decode write and read that inner INTEGER, and getECParameters
 * parses the curve back out of the algorithm identifier. The key also serves as a KeySpec for
 * ECDSAKeyFactory.
 */
package com.solrator.toolkit.security.provider;

import iaik.asn1.ASN;
import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs8.PrivateKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.KeySpec;

public class ECDSAPrivateKey extends PrivateKeyInfo 
							 implements Key, 
							 			KeySpec, 
							 			java.security.PrivateKey,
							 			Serializable, 
							 			Cloneable {

    private BigInteger privateExponent;
    
	public ECDSAPrivateKey(ECParameters cp, BigInteger exp) {
		super();

		private_key_algorithm  = new AlgorithmID(ECDSAPublicKey.EC_PUBLIC_KEY, cp.toASN1Object());
		privateExponent = exp;
		// Runs only after the algorithm ID and the exponent are set, since it builds the
		// PrivateKeyInfo structure from them.
		createPrivateKeyInfo();
	}


	public ECDSAPrivateKey(ASN1Object asn1Object) throws InvalidKeyException{
		super(asn1Object);
	}

	public ECDSAPrivateKey(byte[] privateKey) throws InvalidKeyException {
		super(privateKey);
	}

	public ECDSAPrivateKey(InputStream keyStream) throws InvalidKeyException, IOException{
		super(keyStream);
	}
	

	public void decode(byte[] encodedKey) throws InvalidKeyException {

		ASN1 asn1 = null;
		try {
			asn1 = new ASN1(encodedKey);
		}
		catch (CodingException e) {
				throw new InvalidKeyException(e.getMessage());
		}
			
		ASN1Object asn1Object = asn1.toASN1Object();
			
		// The INTEGER is re-read as unsigned, so a negative encoding becomes positive: -1, stored
		// as the byte FF, decodes to 255. Any other ASN.1 type is rejected.
		if (asn1Object.isA(ASN.INTEGER)) {
			BigInteger b = (BigInteger)((INTEGER)asn1Object).getValue();
			byte[] barr = b.toByteArray();
			privateExponent = new BigInteger(1,barr);

		}
		else
			throw new InvalidKeyException("Given object is malformed. Private Expoenent is not encoded as a wrapped INTEGER.");
	}

	public byte[] encode() {
		
		INTEGER asn1Int = new INTEGER(privateExponent);
		ASN1 asn1 = null;
		try{
			asn1 = new ASN1(asn1Int);
		}
		catch( CodingException e ){
			throw new IllegalArgumentException("Fatal internal error." );
		}
		
		return asn1.toByteArray();
	}

	public String getAlgorithm() {
		
		return "ECDSA";
	}
	
	public ECParameters getECParameters() throws CodingException {
		
		return new ECParameters(private_key_algorithm.getParameter());
	}
	
    public BigInteger getPrivateExponent(){

           return privateExponent;
   }

    public String getFormat(){

        return "PKCS#8";
    }
    

}
