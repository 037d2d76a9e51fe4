package com.solrator.toolkit.security.provider;

import com.solrator.toolkit.security.crypto.signature.ExtendedSignature;
import com.solrator.toolkit.security.fips.SecurityEngine;

import iaik.asn1.ASN1;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
  * This class implements the Entrust DSA algorithm
  */
public  class EntrustDSA extends Signature implements ExtendedSignature {

  /**
   * RAW_VARIANT signs the input as given; DSA_VARIANT hashes it with SHA-1 first.
   */
  private static final int RAW_VARIANT = 0;

  private static final int DSA_VARIANT = 1;

  // Class definitions we need to check for explicitly
  private static final String tokenDsaKeyClassName = "com.solrator.toolkit.credentials.TokenDSAPrivateKey";
  /**
   * These classes are named by string and loaded by reflection, so this class still loads where
   * they are absent.
   */
  private static final String pkcs11DsaClassName = "com.solrator.toolkit.security.provider.EntrustDSAPKCS11";
  private static final String pkcs11RawDsaClassName = "com.solrator.toolkit.security.provider.EntrustRawDSAPKCS11";
  private static final String capiDsaKeyClassName = "com.solrator.toolkit.credentials.CapiDsaPrivateKey";
  private static final String capiDummyKeyClassName = "com.solrator.toolkit.credentials.CapiDummyPrivateKey";
  private static final String capiDsaImplClassName = "com.solrator.toolkit.security.crypto.signature.DsaCapi";
  private static final String capiRawDsaImplClassName = "com.solrator.toolkit.security.crypto.signature.RawDsaCapi";
  private static final String dsaImplClassName = "com.solrator.toolkit.security.provider.EntrustDSAImpl";
  private static final String rawDsaClassName = "com.solrator.toolkit.security.provider.EntrustRawDSA";
 

  // DSA variant is 0 for Direct RAW Signature, or 1 for a SHA-1 digest -- then sig
  private int variant = DSA_VARIANT; 
	
  /**
   * Null until engineInitSign or engineInitVerify has run. Every update, sign, verify and
   * parameter call forwards here, so one of those init methods must come first.
   */
  private EntrustDSA impl;

  // key classes compared exactly against the key's class; null if not available
  private static Class tokenKeyClass = null;
  /**
   * Compared by exact class. A null means the class could not be loaded, and keys of that kind get
   * the default implementation.
   */
  private static Class capiDsaKeyClass = null;
  private static Class capiDummyKeyClass = null;
  private static boolean classesLoaded = false;
    
  /**
   * Converts an DSA r, s value pairs to ASN.1
   * @param rs array of the two values r, s
   * @return The ASN.1 DER encoded byte array representing the (r, s) pair
   * @exception SignatureException if an error occurs
   */
  protected static byte[] RStoASN1(BigInteger rs[]) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();
    return RStoASN1(rs[0], rs[1]);
  }

  /**
   * Converts an DSA (r, s) value pair to ASN.1
   * @param r the r value
   * @param s the s value
   * @return The ASN.1 DER encoded byte array representing the (r, s) pair
   * @exception SignatureException if an error occurs
   */
  protected static byte[] RStoASN1(BigInteger r, BigInteger s) throws SignatureException {
    SecurityEngine.assertCryptoOperationsAllowed();
    SEQUENCE sigseq = new SEQUENCE();
    sigseq.addComponent(new INTEGER(r));
    sigseq.addComponent(new INTEGER(s));
    try {
      return new ASN1(sigseq).toByteArray();
    } catch (CodingException e) {
      throw new SignatureException("Could not convert (r,s) pair to ASN.1");
    }
  }

  /**
   * This constructor is used for the regular DSA variant.
   **/
  public EntrustDSA() {
    super("SHAwithDSA");
    // Loading is attempted once for the whole class. A missing class only leaves its field null,
    // and the two capi classes share one try block.
    if (!classesLoaded)
    {
    try
    {
    tokenKeyClass = this.getClass().getClassLoader().loadClass(tokenDsaKeyClassName);
    }
    catch(ClassNotFoundException e)
    {
    }

		try {
    capiDsaKeyClass = this.getClass().getClassLoader().loadClass(capiDsaKeyClassName);
    capiDummyKeyClass = this.getClass().getClassLoader().loadClass(capiDummyKeyClassName);
		}
    catch(ClassNotFoundException e)
    {
    }
    }

    // Set even when loading failed, so a missing class is never looked up again.
    classesLoaded = true;

    }
  /**
   * Initializes this signature for verification with the given public key.
   * @param key the public key for signature verification.
   * @exception InvalidKeyException if the key is missing or no implementation
   *              can be found for it.
   */
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException { 
    // Each init creates a new implementation object, so nothing from an earlier sign or verify
    // carries over.
    selectImplementation(key).engineInitVerify(key); 
  }

  /**
   * Initializes this signature for signing with the given private key.
   * @param key the private key for signing data.
   * @exception InvalidKeyException if the key is missing or no implementation
   *              can be found for it.
   */
  protected void engineInitSign(java.security.PrivateKey key) throws InvalidKeyException { 
    selectImplementation(key).engineInitSign(key); 
  }

  /**
   * Updates digest with single byte.
   * @param b the data byte.
   * @exception SignatureException if an error occurs.
   */
  protected void engineUpdate(byte b) throws SignatureException { 
    SecurityEngine.assertCryptoOperationsAllowed();
    impl.engineUpdate(b); 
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
    impl.engineUpdate(b, off, len); 
  }

  /**
   * Signature as a DER encoded byte array.
   * @return The ASN.1 DER encoded byte array representing the (r, s) pair
   * @exception SignatureException if an error occurs.
   */
  protected byte[] engineSign() throws SignatureException { 
    SecurityEngine.assertCryptoOperationsAllowed();
    return impl.engineSign(); 
  }

  /**
   * Verify the passed in signature. 
   * @param sig the signature.
   * @return true if signature verifies, false otherwise.
   * @exception SignatureException if an error occurs.
   */
  protected boolean engineVerify(byte[] sig) throws SignatureException{
    SecurityEngine.assertCryptoOperationsAllowed();
    return impl.engineVerify(sig); 
  }

  /**
   * Passes the given parameter to the selected implementation.
   */
  protected void engineSetParameter(String param, Object value)
                                    throws InvalidParameterException {
    impl.engineSetParameter(param, value);                                 
  }

  /**
   * Passes the given AlgorithmParameterSpecs to the selected implementation.
   */
  protected void engineSetParameter(AlgorithmParameterSpec params)
                                   throws InvalidAlgorithmParameterException {
    impl.engineSetParameter(params);                                 
  }

  /**
   * Gets the given parameter from the selected implementation.
   */
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    SecurityEngine.assertCryptoOperationsAllowed();
    return impl.getParameter(param);                                 
  }

  // Sets up the impl variable to point to right implementation
  private EntrustDSA selectImplementation(Key keyToSign) throws InvalidKeyException
  {

    if(keyToSign == null) 
      throw new InvalidKeyException("No key was provided to the DSA algorithm");

    // The default choice depends only on the variant; the checks below replace it for token and
    // capi keys.
    String implClassName = (variant == DSA_VARIANT) ? dsaImplClassName : rawDsaClassName ;

    // OK, if the key is an instance of TokenDSAPrivateKey, then
    // we've got to select alternate implementation classes
    // that support the fact that the key cannot support digest ops

    if (tokenKeyClass!=null && (keyToSign.getClass().equals(tokenKeyClass)))
	implClassName = (variant == DSA_VARIANT) ? pkcs11DsaClassName : pkcs11RawDsaClassName ;
    else if ((capiDsaKeyClass!=null && keyToSign.getClass().equals(capiDsaKeyClass)) ||
	     (capiDummyKeyClass!=null && keyToSign.getClass().equals(capiDummyKeyClass)))
      // same comment for Capi as above for key tokens
	implClassName = (variant == DSA_VARIANT) ? capiDsaImplClassName : capiRawDsaImplClassName ;

    try {
	// Any failure here becomes InvalidKeyException naming the key class. That includes a missing
	// class, a constructor that throws, or a class that is not an EntrustDSA.
	impl = (EntrustDSA)(Class.forName(implClassName).newInstance());
    }
    catch(Exception e)
    {
      throw new InvalidKeyException("Could not find a DSA implemention for this kind of key \"" + 
                                    keyToSign.getClass() +
                                    "\": " +
                                    e.toString()
                                    );
    }
    return impl;
  }

  /**
   * Returns the digest value of the selected implementation, or an empty byte array
   * if no implementation has been selected yet.
   */
  public byte[] getDigest()
  {
    SecurityEngine.assertCryptoOperationsAllowed();
    // Before any init this returns an empty array, not null.
    if(impl == null) return new byte[0];
    return impl.getDigest();
  }

  /** 
   * Signature class for RAW DSA.  No message digest is performed
   * on the given input.
   */
  public static class Raw extends EntrustDSA {

    public Raw() {
        // variant is read only in selectImplementation, so setting it after the superclass
        // constructor still takes effect.
        super.variant = RAW_VARIANT;
    }
  }
}
