package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import iaik.ixsil.util.URI;

import java.security.PrivateKey;
import java.security.PublicKey;

/** An algorithm of XML encryption (block cipher or key transport), named by its URI. */
public interface EncryptionAlgorithm {

  URI getURI();

  void setURI(URI uri) throws EncryptionAlgorithmException;

  /** Prepares encryption (a block cipher makes its key and IV). */
  void initEncrypt() throws EncryptionAlgorithmException;

  /** Prepares decryption with the key and IV (block ciphers). */
  void initDecrypt(byte[] symKey, byte[] ivParams) throws EncryptionAlgorithmException;

  /** The key that decrypts (key transport). */
  void setPrivateKey(PrivateKey privateKey) throws EncryptionAlgorithmException;

  /** The key that encrypts (key transport). */
  void setPublicKey(PublicKey publicKey) throws EncryptionAlgorithmException;

  /** The secret key of a block cipher, encoded. */
  byte[] getEncoded();

  /** The IV of a block cipher, in Base64. */
  String getIVparameters() throws EncryptionAlgorithmException;

  byte[] encrypt(byte[] data) throws EncryptionAlgorithmException;

  byte[] decrypt(byte[] data) throws EncryptionAlgorithmException;
}
