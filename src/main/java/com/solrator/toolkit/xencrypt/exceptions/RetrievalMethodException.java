/*
 * Adds nothing to EncryptionHandlerException except a type that callers can catch separately. Each
 * of the five constructors passes the message key, message parameters and cause unchanged to the
 * matching superclass constructor, and no other state is kept.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class RetrievalMethodException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public RetrievalMethodException(String key) {
    super(key);
  }

  public RetrievalMethodException(String key, Object[] params) {
    super(key, params);
  }

  public RetrievalMethodException(String key, Throwable cause) {
    super(key, cause);
  }

  public RetrievalMethodException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public RetrievalMethodException(Throwable cause) {
    super(cause);
  }
}
