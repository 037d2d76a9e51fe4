/*
 * Gives the XML encryption exceptions messages built from a key: every keyed constructor funnels
 * into the three-argument one, which computes the message before passing it and the cause to
 * Exception.
 */
package com.solrator.toolkit.xencrypt.exceptions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of the XML encryption exceptions. The message is looked up by key in
 * com/solrator/toolkit/xencrypt/exceptions/Messages.properties and filled with the parameters.
 */
public class EncryptionHandlerException extends Exception {

  private static final long serialVersionUID = 1L;

  public EncryptionHandlerException(String key) {
    this(key, null, null);
  }

  public EncryptionHandlerException(String key, Object[] params) {
    this(key, params, null);
  }

  public EncryptionHandlerException(String key, Throwable cause) {
    this(key, null, cause);
  }

  public EncryptionHandlerException(String key, Object[] params, Throwable cause) {
    super(message(key, params), cause);
  }

  public EncryptionHandlerException(Throwable cause) {
    super(cause);
  }

  /**
   * Falls back to the key itself when the bundle or entry is missing, and always prefixes the key,
   * so an unknown key with no parameters yields the key, a colon, then the key again; without
   * parameters, the text is used unformatted.
   */
  static String message(String key, Object[] params) {
    String text;
    try {
      text = ResourceBundle.getBundle("com.solrator.toolkit.xencrypt.exceptions.Messages").getString(key);
    } catch (MissingResourceException e) {
      text = key;
    }
    return key + ": " + (params == null ? text : MessageFormat.format(text, params));
  }
}
