/*
 * Adds no fields or behavior to EncryptionHandlerException, so it only gives callers a distinct
 * type to catch. Each of the five constructors passes its message key, message parameters and
 * cause unchanged to the superclass constructor with the same arguments.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class EncryptionMethodException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public EncryptionMethodException(String key) {
    super(key);
  }

  public EncryptionMethodException(String key, Object[] params) {
    super(key, params);
  }

  public EncryptionMethodException(String key, Throwable cause) {
    super(key, cause);
  }

  public EncryptionMethodException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public EncryptionMethodException(Throwable cause) {
    super(cause);
  }
}
