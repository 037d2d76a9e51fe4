package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ObjectID;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
  * This class implements the Entrust ECDSA algorithm
  */

public class EntrustECDSA extends Signature implements ExtendedSignature {
  /**
   * SHA-1 engine; rawEcdsa only ever receives its 20-byte output.
   */
  private MessageDigest digest;
  /**
   * Unlike EntrustDSA, there is no choice by key class here; every key goes to this one raw
   * engine.
   */
  private EntrustRawECDSA rawEcdsa = new EntrustRawECDSA();
  private byte lastDigest[]; 
  
  /**
   * "1.2.840.10045.4.1" ecdsa-with-SHA1 (ANSI X9.62).
   **/
  public static final ObjectID ecdsaWithSHA1 = new ObjectID("1.2.840.10045.4.1");
  
  /**
   * "1.2.840.10045.4" ECDSA signature algorithms (ANSI X9.62).
   **/
  public static final ObjectID ecdsa = new ObjectID("1.2.840.10045.4");

  /**
   * Algorithm name passed to the Signature superclass.
   */
  private static final String ALGORITHM_NAME = "SHA1withECDSA";

  /**
   * EntrustECDSA constructor.
   */
  public EntrustECDSA() {
    super(ALGORITHM_NAME);
    AlgorithmID shaID = null;
    try {
      shaID = AlgorithmID.MessageDigestAlgs.id_sha1;
      digest = shaID.getMessageDigestInstance();
    } catch (NoSuchAlgorithmException nsae) {
      // A missing SHA-1 provider becomes an unchecked SecurityException, so the object is never
      // built half-initialised.
      throw new SecurityException("The '"+ALGORITHM_NAME+"' digital signature algorithm requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"+
                                  shaID.getJCAAlgName() +
                                  "' message digest algorithm: " + 
                                  nsae.toString());
    }
  }
  
  /**
   * Initializes this signature for verification with the given public key.
   * @param key the public key for signature verification.
   * @exception InvalidKeyException if the key is inappropriate for this algorithm.
   */
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException { 
    // Clears the digest so getDigest cannot return one from an earlier key.
    lastDigest = null;
    digest.reset();
    rawEcdsa.engineInitVerify(key); 
    }

  /**
   * Initializes this signature for signing with the given private key.
   * @param key the private key for signing data.
   * @exception InvalidKeyException if the key is inappropriate for this algorithm.
   */
  protected void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException { 
    lastDigest = null;
    digest.reset();
    rawEcdsa.engineInitSign(key); 
  }

  /**
   * Updates digest with single byte.
   * @param b the data byte.
   */
  protected void engineUpdate(byte b)  {
    // Declares no SignatureException, unlike the array form; an override may narrow its throws
    // clause.
    SecurityEngine.assertCryptoOperationsAllowed();
    digest.update(b); 
  }

  /**
   * Hashes data into the digest.
   *
   * @param b an array of message data.
   * @param off the start offset of the data
   * @param len the number of bytes to use.
   * @exception SignatureException if an error occurs.
   */
  protected void engineUpdate(byte[] b, int off, int len)
                              throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();
    digest.update(b, off, len); 
  }

  /**
   * Signature as a DER encoded byte array.
   * @return The ASN.1 DER encoded byte array representing the (r, s) pair
   * @exception SignatureException if an error occurs.
   */
  protected byte[] engineSign() throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();

    // digest() resets the SHA-1 engine, so the next message begins from empty input.
    byte[] digestValue = digest.digest();
    rawEcdsa.engineUpdate(digestValue, 0, digestValue.length);
    // Stored before the raw sign, so it remains set even if signing throws.
    lastDigest = digestValue;
    return rawEcdsa.engineSign(); 
  }

  /**
   * Verify the passed in signature, which is presumed to be ASN1 encoded, and return
   * true if signature verifies, false otherwise.
   * @param sig the (ASN1) signature.
   * @return true if signature verifies, false otherwise.
   * @exception SignatureException if an error occurs.
   */
  protected boolean engineVerify(byte[] sig) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();
    byte[] digestValue = digest.digest();
    // The same hashing as signing, so input that matches what was signed gives a matching digest.
    rawEcdsa.engineUpdate(digestValue, 0, digestValue.length);
    // Kept whatever the verify result is.
    lastDigest = digestValue;
    return rawEcdsa.engineVerify(sig); 
  }

  /**
   * Not supported; always throws an exception.
   */
  protected void engineSetParameter(String param, Object value)
                                    throws InvalidParameterException {
    // Both setParameter forms always reject their input, so nothing about the raw engine can be
    // changed through this class.
    throw new InvalidParameterException("The method engineSetParameter is not supported.");                               
  }

  /**
   * Not supported; always throws an exception.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params)
                                   throws InvalidAlgorithmParameterException {
    throw new InvalidAlgorithmParameterException("The method engineSetParameter is not supported.");                               
  }

  /**
   * Get the given parameter. Currently throws an Exception because not supported.
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    // Always throws, so no value can be read back through getParameter.
    throw new InvalidParameterException("The getParameter(String param) method is not supported for security reasons.");
  }

  /**
   * Returns the SHA-1 digest computed by the last sign or verify operation, or null
   * if none has been computed since initialization.
   */
  public byte[] getDigest()
  {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Returns the same array passed to rawEcdsa, not a copy.
    return lastDigest;
  }

}
