/*
 * Adds nothing to EncryptionHandlerException: each constructor forwards its arguments, so the
 * message is built from the key and parameters there, while the cause-only constructor relies on
 * Exception to derive the message from the cause.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class EncryptedTypeException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public EncryptedTypeException(String key) {
    super(key);
  }

  public EncryptedTypeException(String key, Object[] params) {
    super(key, params);
  }

  public EncryptedTypeException(String key, Throwable cause) {
    super(key, cause);
  }

  public EncryptedTypeException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public EncryptedTypeException(Throwable cause) {
    super(cause);
  }
}
