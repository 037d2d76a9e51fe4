/*
 * Every constructor delegates straight to EncryptionHandlerException, so the message is the key,
 * then a colon, then the looked-up text; with only a cause, Exception derives the message from
 * that cause and no key appears.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class EncryptedDataException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public EncryptedDataException(String key) {
    super(key);
  }

  public EncryptedDataException(String key, Object[] params) {
    super(key, params);
  }

  public EncryptedDataException(String key, Throwable cause) {
    super(key, cause);
  }

  public EncryptedDataException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public EncryptedDataException(Throwable cause) {
    super(cause);
  }
}
