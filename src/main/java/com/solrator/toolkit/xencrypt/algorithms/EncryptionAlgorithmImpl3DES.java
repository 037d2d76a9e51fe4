package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.security.spec.IvParameterSpec;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.utils.Util;

/**
 * <p>  Implementation of a encryption method for a 3DES algorithm. <br>
 */

public final class EncryptionAlgorithmImpl3DES implements EncryptionAlgorithm {

  // constants
  private static final String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

  // fields
  private String uri = null;

  /**
   * The Cipher object.
   */
  private javax.crypto.Cipher               cipher;

  /**
   * The 3DES symetric key.
   */
  private javax.crypto.SecretKey            secretKey  = null;

  /**
   * The initilization vector.
   */
  private byte[]             iv;

  /**
   * Initialize a 3DES cipher.
   */
   EncryptionAlgorithmImpl3DES() throws EncryptionAlgorithmException {
    try {

      // The transformation is fixed to CBC with PKCS5 padding from the "Entrust" provider, so the
      // instance cannot be built without that provider.
      cipher = javax.crypto.Cipher.getInstance(TRANSFORMATION, "Entrust");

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
      // Generate new 3DES key 
      if(secretKey == null ) {
        // The key is generated only on the first initEncrypt, and every later call reuses it. A
        // key already set by initDecrypt is also reused, and no new one is generated.
        javax.crypto.KeyGenerator keyGen = javax.crypto.KeyGenerator.getInstance("DESede", "Entrust");
        secretKey = keyGen.generateKey();
      }
      // init (symmetric) Cipher
      cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey);  
      // No IV is passed to init, so the provider chooses one. It is read back here so that
      // getIVparameters can hand it to the decrypting side.
      iv = cipher.getIV();
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void initDecrypt(byte[] symKey, byte[] ivParams) throws EncryptionAlgorithmException  {
    try {
       // symKey is used only when no key is held yet. After initEncrypt or an earlier initDecrypt,
       // the stored key wins and symKey is ignored.
       iv = ivParams; 
       if(secretKey == null ) {
        // DESedeKeySpec needs at least 24 bytes and uses only the first 24.
        javax.crypto.spec.DESedeKeySpec keySpec = 
          new javax.crypto.spec.DESedeKeySpec(symKey);
        javax.crypto.SecretKeyFactory factory = 
          javax.crypto.SecretKeyFactory.getInstance( "DESede", "IAIK" );
        secretKey = factory.generateSecret( keySpec );  
      }
      // ivParams must be the IV captured on the encrypting side, and 8 bytes long for the DESede
      // block.
      IvParameterSpec ivSpec = new IvParameterSpec(iv);
      cipher.init( javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivSpec );
    } catch (Exception ex) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04");
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void setPrivateKey(java.security.PrivateKey privateKey) throws EncryptionAlgorithmException {
    // private key is not needed for 3DES algorithm
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void setPublicKey(java.security.PublicKey publicKey)  {
    // public key is not needed for 3DES algorithm
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] getEncoded()  {
    // secretKey stays null until initEncrypt or initDecrypt sets it, so calling this earlier
    // throws NullPointerException.
    return secretKey.getEncoded();
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public URI getURI()  {
    try {
      // uri is null until setURI runs. A parse failure becomes an unchecked exception.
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
    if(uri == null ) {
      uri = value.toString();
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public String getIVparameters() throws EncryptionAlgorithmException {
    String ivString = null;
    try {
      // Base64 output is ASCII, so decoding it as ISO-8859-1 keeps it unchanged. iv is null before
      // any init.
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
      // The whole message is processed in one call. A wrong key or IV usually shows up here as a
      // padding failure.
      bytesDecrypted = cipher.doFinal(bytesToBeDecrypted);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.12", e);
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
      encrypted = cipher.doFinal(bytesToBeEncrypted);
    } catch (Exception e) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.13", e);
    }
    return encrypted;
  }
}
