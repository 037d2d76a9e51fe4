package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.security.provider.ConfinedPrivateKey;
import com.solrator.toolkit.security.spec.RSAOAEPParameterSpec;
import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;
import com.solrator.toolkit.xencrypt.exceptions.XMLEIllegalArgumentException;
import com.solrator.toolkit.xencrypt.exceptions.XMLERuntimeException;

import iaik.ixsil.util.URI;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.NoSuchPaddingException;

/**
 * <p>  Implementation of both RSA encryption methods, RSA1.5 and RSA-OAEP. <br>
 */

public final class EncryptionAlgorithmImplRSA implements EncryptionAlgorithm {

  // constants
  private static final String PKCS1_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
  /**
   * OAEP comes from the mode name together with the RSAOAEPParameterSpec passed at init. The
   * padding name stays as written.
   */
  private static final String OAEP_TRANSFORMATION  = "RSA/OAEP/PKCS1Padding";  // PKCS1Padding !!!

  /**
   * MODE_NONE means setURI has not accepted a URI. encrypt and decrypt refuse to run in it.
   */
  private final static int MODE_NONE = 0;
  private final static int MODE_RSA15 = 1;
  private final static int MODE_OAEP  = 2;


  // fields
  private String uri = null;
  private int    mode = MODE_NONE;

  /**
   * The RSA PrivateKey object.
   */
  private PrivateKey privateKey;

  /**
   * The RSA PublicKey object.
   */
  private RSAPublicKey publicKey;

  /**
   * The Cipher object.
   */
  private javax.crypto.Cipher cipher;

  /**
   * Creates the algorithm; the cipher is created in setURI.
   */
   EncryptionAlgorithmImplRSA() throws EncryptionAlgorithmException {

  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void initEncrypt() {
    // RSA is the asymmetric algorithm, symmetric key is not needed
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void initDecrypt(byte[] symKey, byte[] ivParams) {
     // RSA is the asymmetric algorithm, symmetric key is not needed
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] getEncoded()  {
    // RSA is the asymmetric algorithm, symmetric key is not needed
    return null;
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public URI getURI()  {
    try {
      return new URI(uri);
    } catch (Exception exception) {
      throw new XMLERuntimeException("XMLERuntime.03");
    }
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public void setURI(URI value) throws EncryptionAlgorithmException {
    // init only once
    if(uri != null ) {
      return;
    }
    // uri is stored only once the URI is supported and the cipher has been created, so a
    // rejected URI leaves the instance open to a later setURI call.
    String newUri = value.toString();
    // Matching ignores case, but unlike the AES class the stored uri keeps the caller's casing.
    if(newUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-1_5")) {
      mode = MODE_RSA15;
    } else if(newUri.equalsIgnoreCase("http://www.w3.org/2001/04/xmlenc#rsa-oaep-mgf1p")) {
      mode = MODE_OAEP;
    } else {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
    }
    // init Cipher
    try {
      // The cipher is created once, from the "Entrust" provider, and only for a supported URI.
      cipher = javax.crypto.Cipher.getInstance(
        (mode == MODE_RSA15) ? PKCS1_TRANSFORMATION : OAEP_TRANSFORMATION, "Entrust");
    } catch (NoSuchProviderException nspe) {
      // Cipher.getInstance( ) has thrown an exception.
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14");
    } catch (NoSuchAlgorithmException nsae) {
      // Cipher.getInstance( ) has thrown an exception.
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.14");
    } catch (NoSuchPaddingException nspe) {
      // Cipher.getInstance( ) has thrown an exception.
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.15");
    }
    uri = newUri;
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public String getIVparameters() {
    // RSA does not use initilization vector
    return null;
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] decrypt(byte[] toBeDecrypted) throws EncryptionAlgorithmException   {
    // check the argument
    if (toBeDecrypted == null) {
      Object[] arguments = {  "toBeDecrypted" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    // check the private key
    if (privateKey == null) {
      // decrypt checks the key before the mode, while encrypt checks the mode first, so the same
      // misuse yields different error codes.
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.01");
    }
    byte[] dataDecipherd = null;
    if(mode == MODE_RSA15) {
      try {
        // The cipher is initialised on every call, so keys may be set or replaced at any time
        // before a call.
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey);
        dataDecipherd = cipher.doFinal(toBeDecrypted);
      }  catch (Exception ex) {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.02",ex);
      }
    } else if(mode == MODE_OAEP) {
      try {
        RSAOAEPParameterSpec paramSpec = null;
        try {
          // A fresh argument-less parameter spec is built for each call, on both the encrypt and
          // decrypt side.
          paramSpec = new RSAOAEPParameterSpec();
        } catch (Exception ex) {
          throw new EncryptionAlgorithmException("EncryptionAlgorithm.02");
        }
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, privateKey, paramSpec);
        dataDecipherd = cipher.doFinal(toBeDecrypted);
      }  catch (Exception ex) {
        // The outer catch also catches the exception thrown on failure of the parameter spec, so
        // every OAEP failure reports EncryptionAlgorithm.07.
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.07");
      }
    } else {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
    }
    return dataDecipherd;
  }

  /**
   * Method (the interface EncryptionAlgorithm)
   */
  public byte[] encrypt(byte[] data)  throws EncryptionAlgorithmException {
    // check if the method is started
    if (mode == MODE_NONE) {
      // Without a successful setURI there is no cipher to use.
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.03");
    }
    // check the public key
    if (publicKey == null) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.04");
    }
    byte[] dataCipherd = null;

    // PKCS1 v1.5 takes at most k-11 input bytes, e.g. 245 bytes for a 2048-bit key.
    if( mode == MODE_RSA15 ) {
      // RSA1.5 (pkcs1)
      try {
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey);
        // data is not null-checked, so a null or oversized input surfaces here as
        // EncryptionAlgorithm.05.
        dataCipherd = cipher.doFinal(data);
      }  catch (Exception ex) {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.05");
      }
    } else if(mode == MODE_OAEP) {
      // OAEP
      try {
        RSAOAEPParameterSpec paramSpec = null;
        try {
          paramSpec = new RSAOAEPParameterSpec();
        } catch (Exception ex) {
          throw new EncryptionAlgorithmException("EncryptionAlgorithm.06");
        }
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, publicKey, paramSpec);
        dataCipherd = cipher.doFinal(data);
      }  catch (Exception ex) {
        // This also replaces the EncryptionAlgorithm.06 thrown above, because it is raised inside
        // this try.
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.07");
      }
    } else {
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.08");
    }
    return dataCipherd;
  }

  /**
   * Sets a RSA private key object.
   * @param privateKey A RSA private key.
   */
  public void setPrivateKey(PrivateKey privateKey) throws EncryptionAlgorithmException {
    // check the argument
    if (privateKey == null) {
      Object[] arguments = {  "decryptionKey" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    // check if the key is ConfinedKey
    final boolean isConfinedKey =  (privateKey instanceof ConfinedPrivateKey);
    // check if the key is a RSA private key
    if(!isConfinedKey && !(privateKey instanceof RSAPrivateKey)) {
        // Keys that are not ConfinedKey must implement RSAPrivateKey.
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.09");
    } else if(isConfinedKey) {
      // The name comparison is case-sensitive. Only "RSA" passes, and "DSA" gets its own error
      // code.
      String algorith = privateKey.getAlgorithm();
      if(algorith.equals("DSA")  ) {
        // reject DSA keys
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.10");
      } else if(!algorith.equals("RSA")) {
        // reject any other non-RSA key
        throw new EncryptionAlgorithmException("EncryptionAlgorithm.11");
      }
    }
    this.privateKey = privateKey;
  }


  /**
   * Sets a RSA public key object.
   * @param publicKey A RSA public key.
   */
  public void setPublicKey(PublicKey publicKey) throws EncryptionAlgorithmException {
    // check the argument
    if (publicKey == null) {
      Object[] arguments = {  "encryptionKey" };
      throw new XMLEIllegalArgumentException("XMLEIllegalArgument.01", arguments);
    }
    // check if the key is a RSA public key
    if(!(publicKey instanceof RSAPublicKey)) {
      throw new EncryptionAlgorithmException("EncryptionAlgorithm.18");
    }
    // The cast cannot fail after the check above. Public keys have no ConfinedKey route.
    this.publicKey = (RSAPublicKey) publicKey;
  }
}
