package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * <p>  Implementation of key wrap algorithm, 3DES method. <br>
 */

public final class KeyWrapAlgorithmImpl3DES implements KeyWrapAlgorithm {

  // constants
  private static final String WRAP_TRANSFORMATION = "DESedeWrapDESede"; 

  // fields
  private String uri = null;
  private int    keySize = 256;

  /**
   * The Cipher object.
   */
  private javax.crypto.Cipher               cipher;

  /**
   * The 3DES symetric key.
   */
  private javax.crypto.SecretKey            secretKey  = null;

   /**
   * Initialize a 3DES cipher.
   */
   KeyWrapAlgorithmImpl3DES() throws EncryptionAlgorithmException {
    try {

      // This cipher wraps a DESede key under a DESede key-encryption key, from the "IAIK"
      // provider.
      cipher = javax.crypto.Cipher.getInstance(WRAP_TRANSFORMATION, "IAIK");

    } catch (Exception exception) {
      // Cipher.getInstance( ) has thrown an exception.
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.09", exception);
    }
  }

  /**
   * Method (the interface KeyWrapAlgorithm)
   */
  public URI getURI() {
    try {
      return new URI(uri);
    } catch (Exception exception) {
      throw new XMLERuntimeException("XMLERuntime.03");
    }
  }


  /**
   * Sets URI; only the first call has an effect.
   * <br>
   * @param value URI
   */
  public void setURI(URI value) {
    // init algorithm
    if(uri == null ) {
      uri = value.toString();
    }
  }

  /**
   * Method (the interface KeyWrapAlgorithm)
   */
  public byte[] getEncoded()  {
    // This returns the key-encryption key from setSecretKey, not any wrapped key. It throws
    // NullPointerException if none was set.
    return secretKey.getEncoded();
  }

  /**
   * Method (the interface KeyWrapAlgorithm)
   */
  public void setSecretKey(SecretKey secretKey) throws EncryptionAlgorithmException {
    // null is accepted here. The init methods then fail.
    this.secretKey = secretKey;
  }

  /**
   * Sets private key.
   */
  public void setPrivateKey(PrivateKey privateKey)
      throws EncryptionAlgorithmException {
    // private key is not needed for 3DES algorithm
  }

  /**
   * Sets public key.
   */
  public void setPublicKey(PublicKey publicKey)
      throws EncryptionAlgorithmException {
    // public key is not needed for 3DES algorithm
  }

  //public methods

  public void initEncrypt() throws EncryptionAlgorithmException {
    try {
        // check if a symmetric key is set
        if(secretKey == null ) {
          // This is thrown inside the try, so the caller sees KeyWrapAlgorithm.06, not .15.
          throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
        }
        // The cipher must be in WRAP_MODE before encrypt is called, or wrap fails as
        // KeyWrapAlgorithm.10.
        cipher.init(javax.crypto.Cipher.WRAP_MODE, secretKey);  
        byte[] symKey = secretKey.getEncoded();
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.06");
    }
  }

  /**
   * symKey and ivParams are ignored; the key-encryption key comes only from setSecretKey. A
   * missing key is reported as KeyWrapAlgorithm.07.
   */
  public void initDecrypt(byte[] symKey, byte[] ivParams) throws EncryptionAlgorithmException  {
    try {
       // check if a symmetric key is set
       if(secretKey == null ) {
          throw new EncryptionAlgorithmException("KeyWrapAlgorithm.15");
       }
      cipher.init( javax.crypto.Cipher.UNWRAP_MODE, secretKey );
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.07");
    }
  }

  /**
   * Method (the interface KeyWrapAlgorithm)
   */
  public String getIVparameters() throws EncryptionAlgorithmException {
    // 3DES key wrap does not use initilization vector here
    return null;
  }

 /**
   * Wraps the key, using the 3DES algorithm.
   * @param bytesToBeWrapped  Bytes of the key to be encrypted.
   *    <br>
   * @return byte array
   *    Encrypted key bytes.
   * @exception  EncryptionAlgorithmException
   *    if an error has occured
   */
  public byte[] encrypt(byte[] bytesToBeWrapped) throws EncryptionAlgorithmException  {
    // check the argument
    if (bytesToBeWrapped == null) {
      Object[] arguments = {  "bytesToBeWrapped" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    byte[] result = null;
    try {
      // generate encrypted symmetric key
      javax.crypto.spec.DESedeKeySpec keySpec = 
        new javax.crypto.spec.DESedeKeySpec(bytesToBeWrapped);
      // bytesToBeWrapped must hold at least 24 bytes. DESedeKeySpec uses the first 24, and any
      // extra bytes are dropped without error.
      javax.crypto.SecretKey key = 
        javax.crypto.SecretKeyFactory.getInstance("DESede", "IAIK").generateSecret( keySpec );
      result = cipher.wrap(key);
    }  catch (Exception ex) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.10", ex);
    }
    return result;
  }

 /**
   * UnWraps the key, using the 3DES algorithm.
   * @param bytesToBeUnwrapped  Bytes of the key to be un-wraped.
   *    <br>
   * @return byte array
   *    Un-wrapped secret key bytes. 
   * <br>
   * @exception  EncryptionAlgorithmException
   *    if an error has occured
   */
  public byte[] decrypt(byte[] bytesToBeUnwrapped) throws EncryptionAlgorithmException   {
    // check the argument
    if (bytesToBeUnwrapped == null) {
      Object[] arguments = {  "bytesToBeUnwrapped" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    byte[] key = null;
    try {
      // The local secretKey shadows the field, so the key-encryption key is left unchanged. The
      // recovered DESede key comes back as its 24 encoded bytes.
      javax.crypto.SecretKey secretKey = (javax.crypto.SecretKey) cipher.unwrap(bytesToBeUnwrapped, 
           "DESede", javax.crypto.Cipher.SECRET_KEY);
      key = secretKey.getEncoded();
    }  catch (Exception ex) {
      throw new EncryptionAlgorithmException("KeyWrapAlgorithm.11", ex);
    }
    return key;
  }
}
