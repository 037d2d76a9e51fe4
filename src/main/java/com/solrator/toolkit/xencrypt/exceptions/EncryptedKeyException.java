/*
 * Passes key, parameters and cause unchanged to EncryptionHandlerException, which resolves the key
 * against the message bundle; the constructor that takes only a Throwable has no key and lets
 * Exception form the message from the cause.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class EncryptedKeyException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public EncryptedKeyException(String key) {
    super(key);
  }

  public EncryptedKeyException(String key, Object[] params) {
    super(key, params);
  }

  public EncryptedKeyException(String key, Throwable cause) {
    super(key, cause);
  }

  public EncryptedKeyException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public EncryptedKeyException(Throwable cause) {
    super(cause);
  }
}
