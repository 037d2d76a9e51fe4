/*
 * A separately catchable subtype of EncryptionHandlerException. Each constructor forwards its
 * message key, parameters and cause unchanged to the matching superclass constructor, and the
 * class keeps no fields beyond the serial version.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class ReferenceException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public ReferenceException(String key) {
    super(key);
  }

  public ReferenceException(String key, Object[] params) {
    super(key, params);
  }

  public ReferenceException(String key, Throwable cause) {
    super(key, cause);
  }

  public ReferenceException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public ReferenceException(Throwable cause) {
    super(cause);
  }
}
