/*
 * Encrypts and decrypts bytes with AES in CBC mode with PKCS5 padding through the IAIK provider.
 * setURI fixes the key size from the algorithm URI, so it must run before initEncrypt, which
 * creates the key once and lets the cipher pick the IV. getEncoded and getIVparameters then hand
 * out that key and the Base64 IV for the receiving side. On that side, initDecrypt rebuilds the
 * key from raw bytes plus the IV. encrypt and decrypt need a prior init call and each run one
 * whole doFinal.
 */
package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.Util;

/**
 * <p>  Implementation of a encryption method for a AES algorithm. <br>
 */

public final class EncryptionAlgorithmImplAES implements EncryptionAlgorithm {

  // constants
  private static final String TRANSFORMATION_AES = "AES/CBC/PKCS5Padding";

  // fields
  private String uri = null;
  /**
   * Used when initEncrypt runs before any setURI call; setURI overwrites it with 128, 192 or 256.
   */
  private int keySize = 256;

  /**
   * The Cipher object.
   */
  private javax.crypto.Cipher               cipher;

  /**
   * The AES symetric key.
   */
  private javax.crypto.SecretKey            secretKey  = null;

  /**
   * The initilization vector.
   */
  private byte[]             iv;

  /**
   * Initialize a AES cipher.
   */
   EncryptionAlgorithmImplAES() throws EncryptionAlgorithmException {
    try {

      // Naming the provider makes creation fail with EncryptionAlgorithm.14 when IAIK is not
      // registered.
      cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION_AES, "IAIK");

    } catch (Exception exception) {
      // Cipher.getInstance( ) has thrown an exception.
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14", exception);
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void initEncrypt() throws EncryptionAlgorithmException {
    try {
      // Generate new AES key 
      if(secretKey == null ) {
        // The key is made only on the first initEncrypt, so later calls reuse it; keySize in bits
        // sets its length, e.g. 128 gives a 16-byte key.
        javax.crypto.KeyGenerator keyGen = javax.crypto.KeyGenerator.getInstance("AES", "IAIK");
        keyGen.init(keySize);
        secretKey = keyGen.generateKey();
      }
      // init (symmetric) Cipher
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);  
      // With no IV supplied, the provider makes one for encryption; it is kept for
      // getIVparameters.
      iv = cipher.getIV();
      byte[] symKey = secretKey.getEncoded();
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03", ex);
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void initDecrypt(byte[] symKey, byte[] ivParams) throws EncryptionAlgorithmException  {
    try {
       // The IV is replaced on every call, but symKey is ignored once a key exists, so a reused
       // instance keeps its first key.
       iv = ivParams; 
       if(secretKey == null ) {
        javax.crypto.spec.SecretKeySpec keySpec = 
          new javax.crypto.spec.SecretKeySpec(symKey, "AES");
        javax.crypto.SecretKeyFactory factory = 
          javax.crypto.SecretKeyFactory.getInstance( "AES", "IAIK" );
        secretKey = factory.generateSecret( keySpec );  
      }
      // AES-CBC needs a 16-byte IV; any other length makes init fail, reported as
      // EncryptionAlgorithm.04.
      javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(iv);
      cipher.init( javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivSpec );
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04", ex);
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void setPrivateKey(java.security.PrivateKey privateKey) throws EncryptionAlgorithmException {
    // private key is not needed for AES algorithm
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void setPublicKey(java.security.PublicKey publicKey)  {
    // public key is not needed for AES algorithm
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] getEncoded()  {
    // Throws NullPointerException until initEncrypt or initDecrypt has set a key.
    return secretKey.getEncoded();
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public URI getURI() {
    try {
      return new URI(uri);
    } catch (Exception exception) {
      throw new XMLERuntimeException("XMLERuntime.03");
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void setURI(URI value)  {
    // init only once
    if(uri != null ) {
      // Only the first call counts; a later call with another URI changes neither uri nor keySize.
      return;
    }
    uri = value.toString();

    // The match ignores case and the stored URI is rewritten in its lower-case form, e.g.
    // "...#AES192-CBC" gives keySize 192; any unknown URI falls back to 256 and the aes256-cbc
    // URI.
    if(uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes128-cbc")) {
      keySize = 128;
      uri = "http://www.w3.org/2001/04/xmlenc#aes128-cbc";
    } else if(uri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#aes192-cbc")) {
      keySize = 192;
      uri = "http://www.w3.org/2001/04/xmlenc#aes192-cbc";
    } else {
      keySize = 256;
      uri = "http://www.w3.org/2001/04/xmlenc#aes256-cbc";
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public String getIVparameters() throws EncryptionAlgorithmException {
    String ivString = null;
    try {
      // Base64 output is plain ASCII, so the ISO-8859-1 decoding maps each byte to one character.
      ivString = new String( Util.Base64Encode(iv), IXSILConstants.JAVA_ENCODING_ISO88591_); 
    } catch (java.io.UnsupportedEncodingException uee) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.19");
    }
    return ivString;
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] decrypt(byte[] bytesToBeDecrypted) throws EncryptionAlgorithmException {
    // check the argument
    if (bytesToBeDecrypted == null) {
      Object[] arguments = { "bytesToBeDecrypted" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    byte[] bytesDecrypted = null;

    try {
      // Bad padding or a length that is not a multiple of 16 fails here and becomes
      // EncryptionAlgorithm.20.
      bytesDecrypted = cipher.doFinal(bytesToBeDecrypted);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.20", e);
    }
    return bytesDecrypted;
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] encrypt(byte[] bytesToBeEncrypted) throws EncryptionAlgorithmException {
    // check the argument
    if (bytesToBeEncrypted == null) {
      Object[] arguments = { "bytesToBeEncrypted" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    byte[] encrypted = null;
    try {
      // PKCS5 always adds padding, so 20 bytes give 32 and 16 bytes also give 32; the IV is not
      // part of the output.
      encrypted = cipher.doFinal(bytesToBeEncrypted);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.21", e);
    }
    return encrypted;
  }
}
