/*
 * A distinct subtype of EncryptionHandlerException for callers to catch. Every constructor hands
 * its key, parameter array and cause straight to the superclass constructor with the same
 * arguments, and the class adds no state of its own.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class EncryptorException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public EncryptorException(String key) {
    super(key);
  }

  public EncryptorException(String key, Object[] params) {
    super(key, params);
  }

  public EncryptorException(String key, Throwable cause) {
    super(key, cause);
  }

  public EncryptorException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public EncryptorException(Throwable cause) {
    super(cause);
  }
}
