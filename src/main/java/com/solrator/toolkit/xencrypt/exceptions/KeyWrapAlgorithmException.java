/*
 * Adds no state or logic of its own to EncryptionHandlerException, so it serves only as a
 * separately catchable type. All five constructors pass the message key, the optional parameters
 * and the optional cause through to the matching superclass constructor.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class KeyWrapAlgorithmException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public KeyWrapAlgorithmException(String key) {
    super(key);
  }

  public KeyWrapAlgorithmException(String key, Object[] params) {
    super(key, params);
  }

  public KeyWrapAlgorithmException(String key, Throwable cause) {
    super(key, cause);
  }

  public KeyWrapAlgorithmException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public KeyWrapAlgorithmException(Throwable cause) {
    super(cause);
  }
}
