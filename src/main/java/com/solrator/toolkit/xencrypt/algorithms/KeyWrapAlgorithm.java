package com.solrator.toolkit.xencrypt.algorithms;

import com.solrator.toolkit.xencrypt.exceptions.EncryptionAlgorithmException;

import javax.crypto.SecretKey;

/** A symmetric key wrap algorithm of XML encryption. */
public interface KeyWrapAlgorithm extends EncryptionAlgorithm {

  /** The key-encryption key. */
  void setSecretKey(SecretKey secretKey) throws EncryptionAlgorithmException;
}
