/*
 * Hands each constructor's arguments unchanged to EncryptionHandlerException, which builds the
 * message from the key and any parameters; the cause-only constructor skips the key and takes the
 * message Exception derives from the cause.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class CipherDataException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public CipherDataException(String key) {
    super(key);
  }

  public CipherDataException(String key, Object[] params) {
    super(key, params);
  }

  public CipherDataException(String key, Throwable cause) {
    super(key, cause);
  }

  public CipherDataException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public CipherDataException(Throwable cause) {
    super(cause);
  }
}
