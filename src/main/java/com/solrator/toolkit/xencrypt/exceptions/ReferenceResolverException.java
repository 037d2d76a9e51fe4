/*
 * Adds nothing to EncryptionHandlerException except its own type, which callers can catch on its
 * own. The five constructors hand the message key, the parameter array and the cause directly to
 * the superclass constructor taking the same arguments.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class ReferenceResolverException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public ReferenceResolverException(String key) {
    super(key);
  }

  public ReferenceResolverException(String key, Object[] params) {
    super(key, params);
  }

  public ReferenceResolverException(String key, Throwable cause) {
    super(key, cause);
  }

  public ReferenceResolverException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public ReferenceResolverException(Throwable cause) {
    super(cause);
  }
}
