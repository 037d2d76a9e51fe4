/*
 * Forwards every constructor to EncryptionHandlerException, where the key is looked up in the
 * message bundle and formatted with the parameters; when only a cause is given, no key is involved
 * and Exception builds the message from that cause.
 */
package com.solrator.toolkit.xencrypt.exceptions;

/** XML encryption exception with a message key. */
public class EncryptionAlgorithmException extends EncryptionHandlerException {

  private static final long serialVersionUID = 1L;

  public EncryptionAlgorithmException(String key) {
    super(key);
  }

  public EncryptionAlgorithmException(String key, Object[] params) {
    super(key, params);
  }

  public EncryptionAlgorithmException(String key, Throwable cause) {
    super(key, cause);
  }

  public EncryptionAlgorithmException(String key, Object[] params, Throwable cause) {
    super(key, params, cause);
  }

  public EncryptionAlgorithmException(Throwable cause) {
    super(cause);
  }
}
