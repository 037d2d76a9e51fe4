package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.asn1.structures.AlgorithmID;
import com.solrator.toolkit.security.fips.SecurityEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
  * This class implements the EntrustDSA implementation of the
  * Entrust DSA algorithm: a SHA-1 digest followed by a raw DSA signature.
  */

public final class EntrustDSAImpl extends EntrustDSA {
  /**
   * SHA-1 engine; only its 20-byte output ever reaches rawDsa.
   */
  private MessageDigest digest;
  private EntrustRawDSA rawDsa = new EntrustRawDSA();
  private byte lastDigest[];

  /**
   * This constructor is used for the regular DSA variant.
   **/
  public EntrustDSAImpl() {
    // The SHA-1 lookup failure becomes an unchecked SecurityException. When the object is made
    // through EntrustDSA's reflection, that surfaces as InvalidKeyException.
    AlgorithmID shaID = null;
    try {
      shaID = AlgorithmID.MessageDigestAlgs.id_sha1;
      digest = shaID.getMessageDigestInstance();
    } catch (NoSuchAlgorithmException nsae) {
      throw new SecurityException("The 'DSA' digital signature algorithm requires a JCA/JCE cryptographic service provider (CSP) be installed that supports the '"+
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
    // Clears the digest so getDigest cannot return one computed under an earlier key.
    lastDigest = null;
    digest.reset();
    rawDsa.engineInitVerify(key); 
  }

  /**
   * Initializes this signature for signing with the given private key.
   * @param key the private key for signing data.
   * @exception InvalidKeyException if the key is inappropriate for this algorithm.
   */
  protected void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException { 
    lastDigest = null;
    digest.reset();
    rawDsa.engineInitSign(key); 
  }

  /**
   * Updates digest with single byte.
   * @param b the data byte.
   * @exception SignatureException if an error occurs.
   */
  protected void engineUpdate(byte b) throws SignatureException {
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
    
    // digest() also resets the SHA-1 engine, so the next message starts from empty input.
    byte[] digestValue = digest.digest();
    rawDsa.engineUpdate(digestValue, 0, digestValue.length);
    // Stored before the raw sign runs, so it stays set even if signing throws.
    lastDigest = digestValue;
    return rawDsa.engineSign(); 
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
    // Hashes the same way as signing, so a signature made here verifies with matching input.
    byte[] digestValue = digest.digest();
    rawDsa.engineUpdate(digestValue, 0, digestValue.length);
    // Kept whether or not the signature verifies.
    lastDigest = digestValue;
    return rawDsa.engineVerify(sig); 
  }

  /**
   * Passes the given parameter to the raw DSA implementation.
   */
  protected void engineSetParameter(String param, Object value)
                                    throws InvalidParameterException {
    rawDsa.engineSetParameter(param, value);                               
  }

  /**
   * Passes the given AlgorithmParameterSpecs to the raw DSA implementation.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params)
                                   throws InvalidAlgorithmParameterException {
    rawDsa.engineSetParameter(params);                               
  }

  /**
   * Gets the given parameter from the raw DSA implementation.
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    SecurityEngine.assertCryptoOperationsAllowed();
    return rawDsa.engineGetParameter(param);                                 
  }

  /**
   * Returns the SHA-1 digest computed by the last sign or verify operation, or null
   * if none has been computed since initialization.
   */
  public byte[] getDigest()
  {
    SecurityEngine.assertCryptoOperationsAllowed();
    // This is the same array passed to rawDsa, not a copy.
    return lastDigest;
  }
}
