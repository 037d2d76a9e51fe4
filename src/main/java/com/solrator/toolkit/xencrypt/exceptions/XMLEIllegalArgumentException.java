package com.solrator.toolkit.xencrypt.exceptions;

/** An illegal argument to the XML encryption classes, with a message key. */
public class XMLEIllegalArgumentException extends IllegalArgumentException {

  private static final long serialVersionUID = 1L;

  public XMLEIllegalArgumentException(String key) {
    this(key, null);
  }

  public XMLEIllegalArgumentException(String key, Object[] params) {
    super(EncryptionHandlerException.message(key, params));
  }
}
