package com.solrator.toolkit.xencrypt.exceptions;

/** Unchecked XML encryption exception with a message key. */
public class XMLERuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public XMLERuntimeException(String key) {
    super(EncryptionHandlerException.message(key, null));
  }
}
